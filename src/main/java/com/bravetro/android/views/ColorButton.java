/*
 * A TextView drawn as a rounded color button. Its colors and shadow option come from XML
 * attributes, and its background is a StateListDrawable that swaps a normal layer stack for a
 * pressed one. applyAttributes fills the public fields and calls updateBackground, which
 * subclasses can reuse after changing those fields.
 */
package com.bravetro.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bravetro.android.AttrIds;
import com.bravetro.android.utils.FontManager;
import com.webroot.mobile.android.securewifi.R;

public class ColorButton extends TextView {

    /**
     * Code-only construction skips applyAttributes, so no background or bold typeface is set and
     * the color fields stay 0.
     */
    public ColorButton(Context context) {
        super(context);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public ColorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    public ColorButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs);
    }

    public int normalColor;
    public int pressedColor;
    public int shadowColor;
    public boolean withShadow;

    /**
     * Reads indices 0, 1 and 2 of the colorButton styleable as the normal color, pressed color and
     * shadow flag, defaulting to the green colors with the shadow on; the shadow color always
     * comes from resources. ColorLineButton overrides this method, and the constructors call it.
     */
    public void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.Styleable.colorButton);

        normalColor = ta.getColor(0, getResources().getColor(R.color.green_button));
        pressedColor = ta.getColor(1, getResources().getColor(R.color.green_button_pressed));
        withShadow = ta.getBoolean(2, true);
        ta.recycle();
        shadowColor = getResources().getColor(R.color.green_button_shadow);

        updateBackground();

        setTypeface(FontManager.openSansBold);
    }

    public void updateBackground() {
        LayerDrawable normalLD;

        // The shadow layer is inset 4 px at left and top and the face 4 px at right and bottom, so
        // the shadow shows as a 4 px band along the bottom-right edge.
        if (withShadow) {
            Drawable[] normalDrawables = new Drawable[]{createRoundedDrawable(shadowColor),
                    createRoundedDrawable(normalColor)};
            normalLD = new LayerDrawable(normalDrawables);
            normalLD.setLayerInset(0, 4, 4, 0, 0);
            normalLD.setLayerInset(1, 0, 0, 4, 4);
        }
        else {
            Drawable[] normalDrawables = new Drawable[]{createRoundedDrawable(normalColor)};

            normalLD = new LayerDrawable(normalDrawables);
        }

        LayerDrawable pressedLD;

        if (withShadow) {
            Drawable[] pressedDrawables = new Drawable[]{createRoundedDrawable(shadowColor),
                    createRoundedDrawable(pressedColor)};
            pressedLD = new LayerDrawable(pressedDrawables);
            // When pressed, both layers shift 4 px right and down, so the face covers the shadow
            // and looks pushed in.
            pressedLD.setLayerInset(0, 4, 4, 0, 0);
            pressedLD.setLayerInset(1, 4, 4, 0, 0);
        }
        else {
            Drawable[] pressedDrawables = new Drawable[]{createRoundedDrawable(pressedColor)};
            pressedLD = new LayerDrawable(pressedDrawables);
        }

        StateListDrawable colorBtnBckDrawable = new StateListDrawable();
        // The pressed state must be added first, because the empty state set matches every state
        // and would otherwise hide the pressed look.
        colorBtnBckDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedLD);
        colorBtnBckDrawable.addState(new int[]{}, normalLD);
        setBackgroundDrawable(colorBtnBckDrawable);
    }

    public GradientDrawable createRoundedDrawable(int color) {
        // The radius is a pixel size, and the eight values are the x and y radii of the four
        // corners, so all corners match.
        int radius = getResources().getDimensionPixelSize(R.dimen.rounded_color_button);
        GradientDrawable result = new GradientDrawable();
        result.setShape(GradientDrawable.RECTANGLE);
        result.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        result.setColor(color);
        return result;
    }
}
