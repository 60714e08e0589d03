package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.webroot.mobile.android.securewifi.R;

/**
 * Tutorial overlay added over the activity content: dims everything but the target, lets TextDrawer
 * draw the text frame, and hides when its OK strip is tapped. The listener removes it once hidden.
 */
public class ShowcaseView extends View {

  private final TextDrawer textDrawer;
  private final float textPadding; // as TextDrawer uses it
  private ViewTarget target;
  private View anchor; // the text is placed against it; against the target when null
  private OnShowcaseEventListener listener;
  private boolean hideOnTouchOutside;
  private boolean blockAllTouches; // touches that do not hide
  private boolean halfWidth;
  private final int[] windowLocation = new int[2];

  ShowcaseView(Activity activity) {
    super(activity);
    textDrawer = new TextDrawer(getResources(), activity);
    textPadding = getResources().getDimension(R.dimen.text_padding);
  }

  /**
   * Bounds of a target relative to this view.
   */
  private Rect targetRect(ViewTarget target) {
    Rect rect = target.getBounds();
    getLocationInWindow(windowLocation);
    rect.offset(-windowLocation[0], -windowLocation[1]);
    return rect;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Rect targetRect = targetRect(target);
    canvas.save();
    canvas.clipRect(targetRect, Region.Op.DIFFERENCE);
    canvas.drawColor(0xB3000000);
    canvas.restore();

    textDrawer.calculateTextPosition(getWidth(), getHeight(), halfWidth,
        anchor != null ? targetRect(new ViewTarget(anchor)) : targetRect, false);
    textDrawer.draw(canvas, false);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The OK strip is the right 4 paddings of the frame TextDrawer draws around the text bounds.
    float[] bounds = textDrawer.getBestTextPosition();
    float right = bounds[0] + Math.max(0, (int) bounds[2]) + textPadding - 27;
    boolean onOk = event.getX() >= right - 4 * textPadding && event.getX() <= right
        && event.getY() >= bounds[1] - textPadding && event.getY() <= bounds[1] + 3 * textPadding;

    if (onOk || hideOnTouchOutside) {
      if (event.getAction() == MotionEvent.ACTION_UP) {
        hide();
      }
      return true;
    }
    if (blockAllTouches) {
      listener.onShowcaseViewTouchBlocked(event);
      return true;
    }
    return false;
  }

  /**
   * Hides the showcase and tells the listener.
   */
  public void hide() {
    listener.onShowcaseViewHide(this);
    setVisibility(GONE);
    listener.onShowcaseViewDidHide(this);
  }

  /**
   * Builds and shows a showcase.
   */
  public static class Builder {

    private final Activity activity;
    private final ShowcaseView showcaseView;

    public Builder(Activity activity) {
      this.activity = activity;
      this.showcaseView = new ShowcaseView(activity);
    }

    public Builder setTarget(ViewTarget target) {
      showcaseView.target = target;
      return this;
    }

    /** Text shown in the frame. */
    public Builder setContentText(CharSequence text) {
      showcaseView.textDrawer.setSubtitle(text);
      return this;
    }

    /** Any touch hides the showcase, not only the OK strip. */
    public Builder hideOnTouchOutside() {
      showcaseView.hideOnTouchOutside = true;
      return this;
    }

    public Builder setShowcaseEventListener(OnShowcaseEventListener listener) {
      showcaseView.listener = listener;
      return this;
    }

    /** Text appearance style of the frame text. */
    public Builder setStyle(int styleRes) {
      showcaseView.textDrawer.setSubtitleStyle(styleRes);
      return this;
    }

    /** Touches that do not hide the showcase are kept from the views below. */
    public Builder blockAllTouches() {
      showcaseView.blockAllTouches = true;
      return this;
    }

    /** Half width layout: the text takes half the width, centred. */
    public Builder setHalfWidth(boolean halfWidth) {
      showcaseView.halfWidth = halfWidth;
      return this;
    }

    /** View the text and pointer are placed against, instead of the target. */
    public Builder setAnchor(View anchor) {
      showcaseView.anchor = anchor;
      return this;
    }

    /**
     * Adds the showcase over the activity content and tells the listener it is shown.
     */
    public ShowcaseView build() {
      ((ViewGroup) activity.findViewById(android.R.id.content)).addView(showcaseView,
          new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      showcaseView.listener.onShowcaseViewShow(showcaseView);
      return showcaseView;
    }
  }
}
