/*
 * Holds sixteen typefaces in static fields, loaded from asset files by loadFonts, and applies one
 * typeface across an Activity's view tree. loadFonts must run before any field is read, since each
 * stays null until then. applyFont starts at the content view, and applyFontToViews recurses
 * through nested groups. It sets the typeface on every TextView, which also covers subclasses such
 * as Button and EditText.
 */
package com.bravetro.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontManager {
	public static Typeface latoHeavy;
	public static Typeface latoRegular;
	public static Typeface latoBold;
	public static Typeface latoMedium;
	public static Typeface latoBlack;
	public static Typeface latoLight;

	public static Typeface titilliumBold;
	public static Typeface titilliumRegular;
	public static Typeface titilliumSemibold;

	public static Typeface openSansBold;
	public static Typeface openSansRegular;

	public static Typeface rajdhaniBold;
	public static Typeface rajdhaniLight;
	public static Typeface rajdhaniMedium;
	public static Typeface rajdhaniRegular;
	public static Typeface rajdhaniSemibold;
	
	/**
	 * Every asset must exist, because createFromAsset throws for a missing file and the fields
	 * after it are then left unset.
	 */
	public static void loadFonts(Context context) {
		latoHeavy = Typeface.createFromAsset(context.getAssets(), "Lato-Heavy.ttf");
		latoRegular = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
		latoBold = Typeface.createFromAsset(context.getAssets(), "Lato-Bold.ttf");
		latoMedium = Typeface.createFromAsset(context.getAssets(), "Lato-Medium.ttf");
		latoBlack = Typeface.createFromAsset(context.getAssets(), "Lato-Black.ttf");
		latoLight = Typeface.createFromAsset(context.getAssets(), "Lato-Light.ttf");
		openSansBold = Typeface.createFromAsset(context.getAssets(), "OpenSans-Bold.ttf");
		openSansRegular = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
		titilliumBold = Typeface.createFromAsset(context.getAssets(), "Titillium-Bold.otf");
		titilliumRegular = Typeface.createFromAsset(context.getAssets(), "Titillium-Regular.otf");
		titilliumSemibold = Typeface.createFromAsset(context.getAssets(), "Titillium-Semibold.otf");
		rajdhaniBold = Typeface.createFromAsset(context.getAssets(), "rajdhani-bold.ttf");
		rajdhaniLight = Typeface.createFromAsset(context.getAssets(), "rajdhani-light.ttf");
		rajdhaniMedium = Typeface.createFromAsset(context.getAssets(), "rajdhani-medium.ttf");
		rajdhaniRegular = Typeface.createFromAsset(context.getAssets(), "rajdhani-regular.ttf");
		rajdhaniSemibold = Typeface.createFromAsset(context.getAssets(), "rajdhani-semibold.ttf");
	}

	public static void applyFont(final Activity context, final Typeface font) {
		// Only views under the content frame are touched.
		ViewGroup viewGroup = (ViewGroup) context.getWindow().getDecorView().findViewById(android.R.id.content);
		applyFontToViews(viewGroup, font);
	}

	public static void applyFontToViews(final ViewGroup viewGroup, final Typeface font) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			final View child = viewGroup.getChildAt(i);
			// Nested groups are handled at any depth. Only children present at call time change,
			// so views added later keep their own font.
			if (child instanceof ViewGroup) {
				applyFontToViews((ViewGroup) child, font);
			}
			if (child instanceof TextView) {
				((TextView) child).setTypeface(font);
			}
		}
	}

	public static Typeface getDefaultFont() {
		// The two literals differ, so this returns latoMedium, which is null until loadFonts runs.
		return "webroot".equalsIgnoreCase("webrootWiFiSecurity") ?
				FontManager.titilliumBold : FontManager.latoMedium;
	}
}
