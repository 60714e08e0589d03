/*
 * A ColorButton that, when both the line option and the shadow are on, draws a vertical line and a
 * close icon on its right side. After the first layout it fixes the height to a fifth of the width
 * and centers the label in the left four fifths using left padding. It then rebuilds the
 * background in updateLineLayout from the screen width. The label width used for centering is
 * measured once, at construction.
 */
package com.bravetro.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.bravetro.android.AttrIds;
import com.bravetro.android.utils.DeviceUtils;
import com.webroot.mobile.android.securewifi.R;

public class ColorLineButton extends ColorButton {
    /**
     * Set inside the ColorButton constructor through the applyAttributes override, before this
     * class's field initializers run. It has no initializer, so adding one would overwrite the
     * value read from XML.
     */
    private boolean lineEnabled;
    private float textWidth;

    /**
     * Skips applyAttributes, so lineEnabled stays false and no layout listener is registered; only
     * textWidth is computed.
     */
    public ColorLineButton(Context context) {
        super(context);
        measureLabel();
    }

    public ColorLineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        measureLabel();
    }

    public ColorLineButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        measureLabel();
    }

    public ColorLineButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        measureLabel();
    }

    /**
     * Measures the current label using the button_text_size dimension and the typeface
     * applyAttributes set; text changed later is not remeasured.
     */
    private void measureLabel() {
        int textSize = getResources().getDimensionPixelSize(R.dimen.button_text_size);
        Paint p = new Paint();
        p.setTextSize(textSize);
        p.setTypeface(getTypeface());
        textWidth = p.measureText(getText().toString());
    }

    /**
     * Reads index 0 of the colorLineButton styleable (default true) before calling super, because
     * super draws the plain background and sets the typeface that measureLabel later uses.
     */
    @Override
    public void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.Styleable.colorLineButton);
        lineEnabled = ta.getBoolean(0, true);
        ta.recycle();

        super.applyAttributes(context, attrs);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the resizing below runs only after the first
                // layout pass.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                int width = getWidth();

                ViewGroup.LayoutParams lp = getLayoutParams();
                // Height becomes a fifth of the measured width, for example 100 px for a 500 px
                // button.
                lp.height = width / 5;
                setLayoutParams(lp);

                if (lineEnabled)
                    setPadding((int) (getWidth() - getWidth() / 5 - textWidth) / 2, 0, 0, 0);

                updateLineLayout();
            }
        });
    }


    /**
     * Needs an Activity context and MarginLayoutParams, since it casts both. btnWidth comes from
     * the screen width minus twice the side padding and the view's margins, not from getWidth.
     * When lineEnabled is false, it falls back to the plain ColorButton background.
     */
    public void updateLineLayout() {
        int height = getResources().getDimensionPixelSize(R.dimen.button_height);
        int bigButtonPadding = getResources().getDimensionPixelSize(R.dimen.svpn_side_padding_btn_connect);
        ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams) getLayoutParams());
        int btnWidth = DeviceUtils.getScreenWidth((Activity) getContext()) - bigButtonPadding * 2 - lp.leftMargin - lp.rightMargin;

        if (lineEnabled) {
            LayerDrawable normalLD;

            if (withShadow) {
                Drawable[] normalDrawables = new Drawable[]{createRoundedDrawable(shadowColor),
                        createRoundedDrawable(normalColor),
                        getVertLineDrawable(),
                        getCloseDrawable()};
                normalLD = new LayerDrawable(normalDrawables);
                normalLD.setLayerInset(0, 4, 4, 0, 0);
                normalLD.setLayerInset(1, 0, 0, 4, 4);
                normalLD.setLayerInset(2, btnWidth * 3 / 5, 0, 0, 4);
                // The close icon sits in the rightmost fifth with 30% of that fifth as its margin.
                // With btnWidth 500 the fifth is 100, which gives insets of 430, 30, 34 and 34;
                // the extra 4 matches the shadow band.
                normalLD.setLayerInset(3, (int) (btnWidth * 4 / 5 + btnWidth / 5 * 0.3F), (int) (btnWidth / 5 * 0.3F), (int) (btnWidth / 5 * 0.3F) + 4, (int) (btnWidth / 5 * 0.3F) + 4);
            } else {
                Drawable[] normalDrawables = new Drawable[]{createRoundedDrawable(normalColor)};

                normalLD = new LayerDrawable(normalDrawables);
            }

            LayerDrawable pressedLD;

            if (withShadow) {
                Drawable[] pressedDrawables = new Drawable[]{createRoundedDrawable(shadowColor),
                        createRoundedDrawable(pressedColor),
                        getVertLineDrawable(),
                        getCloseDrawable()};
                pressedLD = new LayerDrawable(pressedDrawables);
                pressedLD.setLayerInset(0, 4, 4, 0, 0);
                pressedLD.setLayerInset(1, 4, 4, 0, 0);
                // Pressed insets add 4 px at left and top and drop the 4 px at right and bottom,
                // so the line and icon shift along with the pushed-in face.
                pressedLD.setLayerInset(2, 4 + btnWidth * 3 / 5, 4, 0, 0);
                pressedLD.setLayerInset(3, 4 + (int) (btnWidth * 4 / 5 + btnWidth / 5 * 0.3F), 4 + (int) (btnWidth / 5 * 0.3F), (int) (btnWidth / 5 * 0.3F), (int) (btnWidth / 5 * 0.3F));
            } else {
                Drawable[] pressedDrawables = new Drawable[]{createRoundedDrawable(pressedColor)};
                pressedLD = new LayerDrawable(pressedDrawables);
            }

            StateListDrawable colorBtnBckDrawable = new StateListDrawable();
            colorBtnBckDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedLD);
            colorBtnBckDrawable.addState(new int[]{}, normalLD);
            // Padding is saved because setBackgroundDrawable can replace it with the drawable's
            // padding; it is then restored with top, right and bottom set to 0.
            int paddingLeft = getPaddingLeft();
            setBackgroundDrawable(colorBtnBckDrawable);
            setPadding(paddingLeft, 0, 0, 0);
        } else {
            super.updateBackground();
        }
    }


    private Drawable getCloseDrawable() {
        return getContext().getResources().getDrawable(R.drawable.close_white);
    }

    private Drawable getVertLineDrawable() {
        return getContext().getResources().getDrawable(R.drawable.vert_line);
    }
}
