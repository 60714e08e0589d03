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
class m {

  /**
   * Span whose update methods leave the paint untouched, so styling comes from the TextPaint
   * copied in by a(TextPaint) or b(TextPaint) instead of a text appearance.
   */
  private static class a extends MetricAffectingSpan {

    @Override
    public void updateDrawState(TextPaint drawState) {
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
    }
  }

  private final float d; // text padding
  private final float e; // action bar offset
  private final TextPaint a; // title paint
  private final TextPaint b; // subtitle paint
  private Layout.Alignment g = Layout.Alignment.ALIGN_NORMAL; // subtitle alignment
  private Layout.Alignment k_2 = Layout.Alignment.ALIGN_NORMAL; // title alignment
  private MetricAffectingSpan n_2; // title span
  private DynamicLayout m; // title layout
  private DynamicLayout i; // subtitle layout
  private SpannableString l; // title text
  private SpannableString h; // subtitle text
  private boolean p; // layouts need rebuilding
  private float[] o = new float[3]; // text bounds: x, y, width
  private MetricAffectingSpan j; // subtitle span
  private int q = -1; // forced position, -1 if none
  private boolean s = false; // target lies below the text
  private Rect r; // target bounds
  private final Context c;
private final int f; // stroke width
  public m(Resources resources, Context context) {
    d = resources.getDimension(R.dimen.text_padding);
    e = resources.getDimension(R.dimen.action_bar_offset);
    this.c = context;
    a = new TextPaint();
    a.setAntiAlias(true);

    b = new TextPaint();
    b.setAntiAlias(true);
    b.setColor(resources.getColor(R.color.tutorial_text_color));
    b.setTextSize(resources.getDimensionPixelSize(R.dimen.tutorial_text_size));
    b.setTypeface(FontManager.getDefaultFont());
    f = context.getResources().getDimensionPixelSize(R.dimen.tutorial_stroke_width);
  }

  public void a(Canvas canvas, boolean isInsideAutoFitWidth) {
    if (b()) {
      float[] textBounds = a();
      int textWidth = Math.max(0, (int) textBounds[2]);
      if (isInsideAutoFitWidth) {
        textWidth = textWidth / 2;
      }

      Paint paint = new Paint();
      paint.setColor(Color.rgb(255, 255, 255));
      paint.setStrokeWidth(f);
      paint.setAntiAlias(true);


      // The frame is inset 27 px on each side and spans y-d to y+3d, so it is 4d tall; with x=100,
      // y=200, width 300 and d=10 it runs from (117,190) to (383,230).
      RectF rect = new RectF(textBounds[0]-d+27, textBounds[1]-d, textBounds[0]+textWidth+d-27, textBounds[1]+3*d);

      canvas.drawRoundRect(rect, 8, 8, paint);

      int startY;
      float endY;
      // Pointer line runs from the target's top edge to the frame bottom when s is set, otherwise
      // from the target's bottom edge to the frame top.
      if (s) {
        startY = r.top;
        endY = textBounds[1]+3*d;
      } else {
        startY = r.bottom;
        endY = textBounds[1]-d;
      }

      // The sum is divided as an int before widening, so odd sums round down: left 11 and right 20
      // give 15.
      float centerX = (r.left+r.right) / 2;
      float startX = centerX;
      float stopX = centerX;
      int tutorialStep = n.b;

      canvas.drawLine(startX, startY, stopX, endY, paint);

      Paint paintOk = new Paint();
      int okTextSize = c.getResources().getDimensionPixelSize(R.dimen.okTextSize);
      paintOk.setColor(c.getResources().getColor(R.color.ok_color));
      paintOk.setTextSize(okTextSize);
      paintOk.setAntiAlias(true);
      paintOk.setTypeface(FontManager.getDefaultFont());
      float textWidth1 = paintOk.measureText("OK");
      // Centres "OK" on the frame's right edge minus 2d, the middle of the 4d strip right of the
      // divider; the frame's vertical middle is y+d.
      canvas.drawText("OK",
              textBounds[0]+textWidth+d-27-2*d - textWidth1/2,
              textBounds[1]+d + okTextSize/2,
              paintOk
              );

      Paint paintLine = new Paint();
      paintLine.setColor(Color.parseColor("#dddddd"));
      paintLine.setStrokeWidth(1);
      // Divider sits 4d left of the frame's right edge and spans the frame's full height.
      canvas.drawLine(
              textBounds[0]+textWidth+d-27-4*d,
              textBounds[1]-d,
              textBounds[0]+textWidth+d-27-4*d,
              textBounds[1]+3*d,
              paintLine);

      if (!TextUtils.isEmpty(l)) {
        canvas.save();
        // Layouts are rebuilt only after text, paint or position changed; p is cleared after every
        // call, even when nothing is drawn.
        if (p) {
          m = new DynamicLayout(l, a, textWidth, k_2, 1, 1, true);
        }
        if (m != null) {
          canvas.translate(textBounds[0], textBounds[1]);
          m.draw(canvas);
          canvas.restore();
        }
      }
      if (!TextUtils.isEmpty(h)) {
        canvas.save();
        if (p) {
          // Width runs from 27 px inside the text x to 27 px before the divider, i.e. width - 3d -
          // 81: width 300 and d=10 give 189.
          i = new DynamicLayout(h, b, (int) (textBounds[0]+textWidth+d-27-4*d - 27 - (textBounds[0]+27)), g, 1, 1, true);
        }
        float paddingWithTitle = 0;
        if (m != null) {
          paddingWithTitle = m.getHeight();
        }
        if (i != null) {
          // Starts d right of the frame's left edge and is centred vertically on y+d below any
          // title, so a lone subtitle sits in the frame's middle.
          canvas.translate(textBounds[0]-d+27+d, textBounds[1]+paddingWithTitle+d-i.getHeight()/2);
          i.draw(canvas);
          canvas.restore();
        }
      }
    }
    p = false;
  }

  /**
   * Null leaves the previous subtitle. The text is rewrapped with the subtitle span and a
   * full-length font span.
   */
  public void a(CharSequence subtitle) {
    if (subtitle != null) {
        SpannableString spannableString = new SpannableString(subtitle);
        spannableString.setSpan(j, 0, spannableString.length(), 0);
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(FontManager.latoRegular);
        spannableString.setSpan(typefaceSpan, 0, spannableString.length(), 0);
        h = spannableString;
        p = true;

    }
  }

  /**
   * Null leaves the previous title; otherwise the current title span covers the whole text.
   */
  public void b(CharSequence title) {
    if (title != null) {
      SpannableString spannableString = new SpannableString(title);
      spannableString.setSpan(n_2, 0, spannableString.length(), 0);
      l = spannableString;
      p = true;
    }
  }

  /**
   * @param width int The view's containing width
   * @param height int The view's containing height
   * @param targetRect Rect The graphic bounds of the target
   */
  public void a(int width, int height, boolean actionBarIsEnabled, Rect targetRect, boolean textLeft) {
    this.r = targetRect;
    // Each side's free space is multiplied by the perpendicular screen size, making sides
    // comparable as areas; only top and bottom are compared, ties picking bottom.
    final int[] quadrants = {targetRect.left * height, targetRect.top * width,
                             (width - targetRect.right) * height, (height - targetRect.bottom) * width};

    int maxQuadrantIndex = 1;
    if (quadrants[1] > quadrants[3]) {
      s = true;
      maxQuadrantIndex = 1;
    } else {
      s = false;
      maxQuadrantIndex = 3;
    }
    // A forced position overrides the placement but keeps the s value just set.
    if (q != -1) {
      maxQuadrantIndex = q;
    }

    switch (maxQuadrantIndex) {
      case 0: // LEFT
        o[0] = d;
        o[1] = d;
        o[2] = targetRect.left - d * 2f;
        break;
      case 1: // TOP
        // Integer arithmetic: target bottom 500 puts the text top at 300.
        o[1] = targetRect.bottom*3/5;
        o[2] = width - d * 2f;
        // Left-leaning text starts a quarter of the available width further right.
        o[0] = (d + (textLeft ? o[2] / 4f : 0f));
        break;
      case 2: // RIGHT
        o[0] = targetRect.right + d;
        o[1] = d;
        o[2] = width - targetRect.right - d * 2f;
        break;
      case 3: // BOTTOM
        o[0] = d;
        o[1] = targetRect.bottom + d*3f;
        o[2] = width - d * 2f;
        break;
    }
    // With an action bar, top and bottom placements halve the width and shift right by width/4:
    // width 1080, d=10 give x 280, width 530.
    if (actionBarIsEnabled) {
      switch (maxQuadrantIndex) {
        case 1:
        case 3:
          o[2] = o[2] / 2;
          o[0] = o[0] + width / 4;
          break;
        case 0:
        case 2:
          o[1] = o[1] + height / 4;
          break;
      }
    } else {
      // Without an action bar, side placements drop by the action bar offset.
      if (maxQuadrantIndex == 0 || maxQuadrantIndex == 2) {
        o[1] = o[1] + e;
      }
    }
    p = true;
  }

  public void a(int textStyle) {
    n_2 = new TextAppearanceSpan(c, textStyle);
    // reset the text, to apply the new style
    b(l);
  }

  public void b(int textStyle) {
    j = new TextAppearanceSpan(c, textStyle);
    // reset the text, to apply the new style
    a(h);
  }

  /**
   * @return float[3] array in format x, y, width
   */
  public float[] a() {
    return o;
  }

  public boolean b() {
    return !(TextUtils.isEmpty(l) && TextUtils.isEmpty(h));
  }

  /**
   * Replaces the subtitle paint and swaps the old span for the no-op span so the paint alone
   * governs appearance.
   */
  public void a(TextPaint paint) {
    b.set(paint);
    if (h != null) {
      h.removeSpan(j);
    }
    j = new a();
    a(h);
  }

  /**
   * Same as the subtitle variant, for the title paint and span.
   */
  public void b(TextPaint paint) {
    a.set(paint);
    if (l != null) {
      l.removeSpan(n_2);
    }
    n_2 = new a();
    b(l);
  }

  public void a(Layout.Alignment alignment) {
    g = alignment;
  }

  public void b(Layout.Alignment alignment) {
    k_2 = alignment;
  }


}
