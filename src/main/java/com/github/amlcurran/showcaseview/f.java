package com.github.amlcurran.showcaseview;

import android.view.MotionEvent;

/**
 * Listener of a showcase (k).
 */
public interface f {

  /** The showcase is about to hide. */
  void a(k showcaseView);

  /** The showcase has hidden. */
  void b(k showcaseView);

  /** The showcase is shown. */
  void c(k showcaseView);

  /** A touch was blocked by the showcase. */
  void a(MotionEvent motionEvent);
}
