/*
 * Places and paints the tutorial tooltip around a target rectangle. calculateTextPosition must run
 * before draw: it stores targetRect and fills bestTextPosition, which draw reads to place the
 * rounded frame, the pointer line, the OK label with its separator, and the text laid out by
 * DynamicLayout. The text and style setters only wrap the text in spans and set layoutsChanged, so
 * the layouts are rebuilt on the next draw. ShowcaseView calls calculateTextPosition and draw from
 * each onDraw, and its touch handling reads the same bestTextPosition array to find the OK strip.
 */
package com.github.amlcurran.showcaseview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.text.style.TextAppearanceSpan;

import com.bravetro.android.CustomTypefaceSpan;
import com.bravetro.android.utils.FontManager;
import com.webroot.mobile.android.securewifi.R;

/**
 * Draws the tutorial tooltip: its text, frame, pointer line and OK button.
 */
class TextDrawer {

  /**
   * Span whose update methods leave the paint untouched, so styling comes from the TextPaint
   * copied in by setSubtitlePaint or setTitlePaint instead of a text appearance.
   */
  private static class NoOpSpan extends MetricAffectingSpan {

    @Override
    public void updateDrawState(TextPaint drawState) {
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
    }
  }

  private final float padding;
  /**
   * Pushes left and right placements down when calculateTextPosition is called with
   * actionBarIsEnabled false.
   */
  private final float actionBarOffset;
  private final TextPaint titlePaint;
  private final TextPaint subtitlePaint;
  private Layout.Alignment subtitleAlignment = Layout.Alignment.ALIGN_NORMAL;
  private Layout.Alignment titleAlignment = Layout.Alignment.ALIGN_NORMAL;
  private MetricAffectingSpan titleSpan;
  private DynamicLayout titleLayout;
  private DynamicLayout subtitleLayout;
  private SpannableString titleText;
  private SpannableString subtitleText;
  private boolean layoutsChanged;
  private float[] bestTextPosition = new float[3]; // text bounds: x, y, width
  private MetricAffectingSpan subtitleSpan;
  private int forcedTextPosition = -1; // forced position, -1 if none
  /**
   * Set on every calculateTextPosition call and read by draw to choose which edge of the target
   * the pointer line starts from.
   */
  private boolean targetBelowText = false;
  /**
   * Set by calculateTextPosition and read without a check in draw, so a draw before any position
   * calculation fails on it.
   */
  private Rect targetRect;
  private final Context context;
  private final int strokeWidth;
  /**
   * Only the subtitle paint gets color, size and font from resources; the title paint is just
   * anti-aliased until setTitlePaint copies another paint into it.
   */
  public TextDrawer(Resources resources, Context context) {
    padding = resources.getDimension(R.dimen.text_padding);
    actionBarOffset = resources.getDimension(R.dimen.action_bar_offset);
    this.context = context;
    titlePaint = new TextPaint();
    titlePaint.setAntiAlias(true);

    subtitlePaint = new TextPaint();
    subtitlePaint.setAntiAlias(true);
    subtitlePaint.setColor(resources.getColor(R.color.tutorial_text_color));
    subtitlePaint.setTextSize(resources.getDimensionPixelSize(R.dimen.tutorial_text_size));
    subtitlePaint.setTypeface(FontManager.getDefaultFont());
    strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.tutorial_stroke_width);
  }

  public void draw(Canvas canvas, boolean isInsideAutoFitWidth) {
    if (shouldDrawText()) {
      float[] textBounds = getBestTextPosition();
      int textWidth = Math.max(0, (int) textBounds[2]);
      // Halving happens after the bounds are read, so the frame, OK strip and text all shrink
      // while x and y stay put.
      if (isInsideAutoFitWidth) {
        textWidth = textWidth / 2;
      }

      Paint paint = new Paint();
      paint.setColor(Color.rgb(255, 255, 255));
      paint.setStrokeWidth(strokeWidth);
      paint.setAntiAlias(true);


      // With x=40, y=300, width=600 and padding=20, the frame spans left 47 to right 633 and top
      // 280 to bottom 360, four paddings tall.
      RectF rect = new RectF(textBounds[0]-padding+27, textBounds[1]-padding, textBounds[0]+textWidth+padding-27, textBounds[1]+3*padding);

      canvas.drawRoundRect(rect, 8, 8, paint);

      int startY;
      float endY;
      // Pointer line runs from the target's top edge to the frame bottom when targetBelowText is set, otherwise
      // from the target's bottom edge to the frame top.
      if (targetBelowText) {
        startY = targetRect.top;
        endY = textBounds[1]+3*padding;
      } else {
        startY = targetRect.bottom;
        endY = textBounds[1]-padding;
      }

      // The sum and the halving are done in int before widening, so left=100 and right=201 give
      // 150.
      float centerX = (targetRect.left+targetRect.right) / 2;
      canvas.drawLine(centerX, startY, centerX, endY, paint);

      Paint paintOk = new Paint();
      int okTextSize = context.getResources().getDimensionPixelSize(R.dimen.okTextSize);
      paintOk.setColor(context.getResources().getColor(R.color.ok_color));
      paintOk.setTextSize(okTextSize);
      paintOk.setAntiAlias(true);
      paintOk.setTypeface(FontManager.getDefaultFont());
      float textWidth1 = paintOk.measureText("OK");
      // With the numbers above, the OK label is centred at x=593, halfway across the 80-pixel
      // strip, and its baseline sits half the text size below the frame's vertical middle at
      // y+padding.
      canvas.drawText("OK",
              textBounds[0]+textWidth+padding-27-2*padding - textWidth1/2,
              textBounds[1]+padding + okTextSize/2,
              paintOk
              );

      Paint paintLine = new Paint();
      paintLine.setColor(Color.parseColor("#dddddd"));
      paintLine.setStrokeWidth(1);
      // This separator at x=553 (633 minus four paddings) is the left edge of the OK strip that
      // ShowcaseView hit-tests.
      canvas.drawLine(
              textBounds[0]+textWidth+padding-27-4*padding,
              textBounds[1]-padding,
              textBounds[0]+textWidth+padding-27-4*padding,
              textBounds[1]+3*padding,
              paintLine);

      if (!TextUtils.isEmpty(titleText)) {
        canvas.save();
        // Layouts are rebuilt only after text, paint or position changed; layoutsChanged is cleared after every
        // call, even when nothing is drawn.
        if (layoutsChanged) {
          titleLayout = new DynamicLayout(titleText, titlePaint, textWidth, titleAlignment, 1, 1, true);
        }
        if (titleLayout != null) {
          canvas.translate(textBounds[0], textBounds[1]);
          titleLayout.draw(canvas);
          canvas.restore();
        }
      }
      if (!TextUtils.isEmpty(subtitleText)) {
        canvas.save();
        if (layoutsChanged) {
          // The width reduces to textWidth - 3*padding - 81, e.g. 600 - 60 - 81 = 459, which,
          // starting at x+27=67, ends 27 pixels left of the separator.
          subtitleLayout = new DynamicLayout(subtitleText, subtitlePaint, (int) (textBounds[0]+textWidth+padding-27-4*padding - 27 - (textBounds[0]+27)), subtitleAlignment, 1, 1, true);
        }
        float paddingWithTitle = 0;
        if (titleLayout != null) {
          paddingWithTitle = titleLayout.getHeight();
        }
        if (subtitleLayout != null) {
          // Shifting up by half the subtitle's height centres a subtitle without a title on
          // y+padding, the middle of the frame.
          canvas.translate(textBounds[0]-padding+27+padding, textBounds[1]+paddingWithTitle+padding-subtitleLayout.getHeight()/2);
          subtitleLayout.draw(canvas);
          canvas.restore();
        }
      }
    }
    layoutsChanged = false;
  }

  /**
   * Null leaves the previous subtitle. The text is rewrapped with the subtitle span and a
   * full-length font span.
   */
  public void setSubtitle(CharSequence subtitle) {
    if (subtitle != null) {
        SpannableString spannableString = new SpannableString(subtitle);
        spannableString.setSpan(subtitleSpan, 0, spannableString.length(), 0);
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(FontManager.latoRegular);
        spannableString.setSpan(typefaceSpan, 0, spannableString.length(), 0);
        subtitleText = spannableString;
        layoutsChanged = true;

    }
  }

  /**
   * Unlike setSubtitle, no font span is added; a null title keeps the previous one.
   */
  public void setTitle(CharSequence title) {
    if (title != null) {
      SpannableString spannableString = new SpannableString(title);
      spannableString.setSpan(titleSpan, 0, spannableString.length(), 0);
      titleText = spannableString;
      layoutsChanged = true;
    }
  }

  /**
   * @param width int The view's containing width
   * @param height int The view's containing height
   * @param targetRect Rect The graphic bounds of the target
   */
  public void calculateTextPosition(int width, int height, boolean actionBarIsEnabled, Rect targetRect, boolean textLeft) {
    this.targetRect = targetRect;
    // Each entry is the area of the strip on one side of the target: its depth times the full
    // other dimension. Only the strips above and below are compared; left and right are chosen
    // only through forcedTextPosition.
    final int[] quadrants = {targetRect.left * height, targetRect.top * width,
                             (width - targetRect.right) * height, (height - targetRect.bottom) * width};

    int maxQuadrantIndex = 1;
    // For a 1080x1920 view and a target from y=300 to y=500, above is 300*1080 and below
    // 1420*1080, so the bottom placement wins and the text starts at 500 + 3*padding.
    if (quadrants[1] > quadrants[3]) {
      targetBelowText = true;
      maxQuadrantIndex = 1;
    } else {
      targetBelowText = false;
      maxQuadrantIndex = 3;
    }
    // A forced position overrides the placement but keeps the targetBelowText value just set.
    if (forcedTextPosition != -1) {
      maxQuadrantIndex = forcedTextPosition;
    }

    switch (maxQuadrantIndex) {
      case 0: // LEFT
        bestTextPosition[0] = padding;
        bestTextPosition[1] = padding;
        bestTextPosition[2] = targetRect.left - padding * 2f;
        break;
      case 1: // TOP
        // Integer arithmetic on the target's bottom edge: a bottom of 1500 puts the text top at
        // 900.
        bestTextPosition[1] = targetRect.bottom*3/5;
        bestTextPosition[2] = width - padding * 2f;
        bestTextPosition[0] = (padding + (textLeft ? bestTextPosition[2] / 4f : 0f));
        break;
      case 2: // RIGHT
        bestTextPosition[0] = targetRect.right + padding;
        bestTextPosition[1] = padding;
        bestTextPosition[2] = width - targetRect.right - padding * 2f;
        break;
      case 3: // BOTTOM
        bestTextPosition[0] = padding;
        bestTextPosition[1] = targetRect.bottom + padding*3f;
        bestTextPosition[2] = width - padding * 2f;
        break;
    }
    // ShowcaseView passes its halfWidth flag here. For top or bottom, width 1080 and padding 20,
    // the width 1040 halves to 520 and x moves from 20 to 290 so the text sits in the centre; side
    // placements drop by a quarter of the height instead.
    if (actionBarIsEnabled) {
      switch (maxQuadrantIndex) {
        case 1:
        case 3:
          bestTextPosition[2] = bestTextPosition[2] / 2;
          bestTextPosition[0] = bestTextPosition[0] + width / 4;
          break;
        case 0:
        case 2:
          bestTextPosition[1] = bestTextPosition[1] + height / 4;
          break;
      }
    } else {
      if (maxQuadrantIndex == 0 || maxQuadrantIndex == 2) {
        bestTextPosition[1] = bestTextPosition[1] + actionBarOffset;
      }
    }
    // Set on every call, so when ShowcaseView positions the text in each onDraw the layouts are
    // rebuilt on every frame.
    layoutsChanged = true;
  }

  public void setTitleStyle(int textStyle) {
    // The new span is applied by rewrapping the current text; with no title yet, setTitle ignores
    // the null and the style applies to a title set later.
    titleSpan = new TextAppearanceSpan(context, textStyle);
    // reset the text, to apply the new style
    setTitle(titleText);
  }

  public void setSubtitleStyle(int textStyle) {
    subtitleSpan = new TextAppearanceSpan(context, textStyle);
    // reset the text, to apply the new style
    setSubtitle(subtitleText);
  }

  /**
   * @return float[3] array in format x, y, width
   */
  public float[] getBestTextPosition() {
    // The live array is returned, so a later calculateTextPosition changes values the caller
    // already holds.
    return bestTextPosition;
  }

  /**
   * True when either the title or the subtitle has text.
   */
  public boolean shouldDrawText() {
    return !(TextUtils.isEmpty(titleText) && TextUtils.isEmpty(subtitleText));
  }

  public void setSubtitlePaint(TextPaint paint) {
    // The given paint's settings are copied in, and the no-op span then replaces the text
    // appearance span so that copied paint decides the look.
    subtitlePaint.set(paint);
    if (subtitleText != null) {
      subtitleText.removeSpan(subtitleSpan);
    }
    subtitleSpan = new NoOpSpan();
    setSubtitle(subtitleText);
  }

  public void setTitlePaint(TextPaint paint) {
    titlePaint.set(paint);
    if (titleText != null) {
      titleText.removeSpan(titleSpan);
    }
    titleSpan = new NoOpSpan();
    setTitle(titleText);
  }

  public void setSubtitleAlignment(Layout.Alignment alignment) {
    // Takes effect only when the subtitle layout is next rebuilt, that is after a call that sets
    // layoutsChanged.
    subtitleAlignment = alignment;
  }

  public void setTitleAlignment(Layout.Alignment alignment) {
    titleAlignment = alignment;
  }


}
