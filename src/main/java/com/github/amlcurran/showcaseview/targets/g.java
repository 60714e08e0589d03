package com.github.amlcurran.showcaseview.targets;

import android.graphics.Rect;
import android.view.View;

/**
 * A showcase target given by a view.
 */
public class g {

  private final View a;

  public g(View view) {
    a = view;
  }

  /**
   * The view's bounds in window coordinates.
   */
  public Rect a() {
    int[] location = new int[2];
    a.getLocationInWindow(location);
    return new Rect(location[0], location[1], location[0] + a.getWidth(), location[1] + a.getHeight());
  }
}
