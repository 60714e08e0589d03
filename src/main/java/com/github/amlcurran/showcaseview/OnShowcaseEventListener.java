package com.github.amlcurran.showcaseview;

import android.view.MotionEvent;

/**
 * Listener of a showcase.
 */
public interface OnShowcaseEventListener {

  /** The showcase is about to hide. */
  void onShowcaseViewHide(ShowcaseView showcaseView);

  /** The showcase has hidden. */
  void onShowcaseViewDidHide(ShowcaseView showcaseView);

  /** The showcase is shown. */
  void onShowcaseViewShow(ShowcaseView showcaseView);

  /** A touch was blocked by the showcase. */
  void onShowcaseViewTouchBlocked(MotionEvent motionEvent);
}
