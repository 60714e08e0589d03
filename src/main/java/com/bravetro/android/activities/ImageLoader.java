package com.bravetro.android.activities;

import android.app.Activity;
import android.widget.ImageView;

import com.bravetro.android.utils.MapBackground;

/**
 * Loads an image URL into a view through MapBackground. The view must belong to an Activity.
 */
public class ImageLoader {

  public static void loadImage(String url, ImageView imageView) {
    new MapBackground((Activity) imageView.getContext()).loadImage(url, imageView);
  }
}
