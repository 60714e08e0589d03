package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.targets.g;
import com.webroot.mobile.android.securewifi.R;

/**
 * Tutorial overlay added over the activity content: dims everything but the target, lets m draw
 * the text frame, and hides when its OK strip is tapped. The listener removes it once hidden.
 */
public class k extends View {

  private final m l; // text drawer
  private final float j; // text padding, as m uses it
  private g b; // target
  private View c; // anchor the text is placed against; the target when null
  private f d; // listener
  private boolean e; // hide on any touch
  private boolean h; // block touches that do not hide
  private boolean i; // half width layout
  private final int[] k_2 = new int[2];

  k(Activity activity) {
    super(activity);
    l = new m(getResources(), activity);
    j = getResources().getDimension(R.dimen.text_padding);
  }

  /**
   * Bounds of a target relative to this view.
   */
  private Rect a(g target) {
    Rect rect = target.a();
    getLocationInWindow(k_2);
    rect.offset(-k_2[0], -k_2[1]);
    return rect;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Rect targetRect = a(b);
    canvas.save();
    canvas.clipRect(targetRect, Region.Op.DIFFERENCE);
    canvas.drawColor(0xB3000000);
    canvas.restore();

    l.a(getWidth(), getHeight(), i, c != null ? a(new g(c)) : targetRect, false);
    l.a(canvas, false);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The OK strip is the right 4 paddings of the frame m draws around the text bounds.
    float[] bounds = l.a();
    float right = bounds[0] + Math.max(0, (int) bounds[2]) + j - 27;
    boolean onOk = event.getX() >= right - 4 * j && event.getX() <= right
        && event.getY() >= bounds[1] - j && event.getY() <= bounds[1] + 3 * j;

    if (onOk || e) {
      if (event.getAction() == MotionEvent.ACTION_UP) {
        a();
      }
      return true;
    }
    if (h) {
      d.a(event);
      return true;
    }
    return false;
  }

  /**
   * Hides the showcase and tells the listener.
   */
  public void a() {
    d.a(this);
    setVisibility(GONE);
    d.b(this);
  }

  /**
   * Builds and shows a showcase.
   */
  public static class a {

    private final Activity a;
    private final k b;

    public a(Activity activity) {
      this.a = activity;
      this.b = new k(activity);
    }

    /** Target to showcase. */
    public a a(g target) {
      b.b = target;
      return this;
    }

    /** Text shown in the frame. */
    public a a(CharSequence text) {
      b.l.a(text);
      return this;
    }

    /** Any touch hides the showcase, not only the OK strip. */
    public a b() {
      b.e = true;
      return this;
    }

    public a a(f listener) {
      b.d = listener;
      return this;
    }

    /** Text appearance style of the frame text. */
    public a a(int styleRes) {
      b.l.b(styleRes);
      return this;
    }

    /** Touches that do not hide the showcase are kept from the views below. */
    public a c() {
      b.h = true;
      return this;
    }

    /** Half width layout: the text takes half the width, centred. */
    public a a(boolean halfWidth) {
      b.i = halfWidth;
      return this;
    }

    /** View the text and pointer are placed against, instead of the target. */
    public a a(View anchor) {
      b.c = anchor;
      return this;
    }

    /**
     * Adds the showcase over the activity content and tells the listener it is shown.
     */
    public k a() {
      ((ViewGroup) a.findViewById(android.R.id.content)).addView(b,
          new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      b.d.c(b);
      return b;
    }
  }
}
