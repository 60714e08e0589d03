package com.bravetro.android;

import com.webroot.mobile.android.securewifi.R;

/**
 * Attribute arrays of the app's custom views, read with obtainStyledAttributes.
 */
public final class AttrIds {

    public static final class Styleable {
        /**
         * Index 0 normal color, 1 pressed color, 2 withShadow.
         */
        public static final int[] colorButton = R.styleable.ColorButton;
        /**
         * Index 0 lineEnabled.
         */
        public static final int[] colorLineButton = R.styleable.ColorLineButton;
    }
}
