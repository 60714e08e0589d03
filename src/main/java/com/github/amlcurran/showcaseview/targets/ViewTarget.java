package com.github.amlcurran.showcaseview.targets;

import android.graphics.Rect;
import android.view.View;

/**
 * A showcase target given by a view.
 */
public class ViewTarget {

  private final View view;

  public ViewTarget(View view) {
    this.view = view;
  }

  /**
   * The view's bounds in window coordinates.
   */
  public Rect getBounds() {
    int[] location = new int[2];
    view.getLocationInWindow(location);
    return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
  }
}
