/*
 * Common RelativeLayout base for the drawer rows, adding only the context constructor.
 */
package com.bravetro.android.views.drawer;

import android.content.Context;
import android.widget.RelativeLayout;

public class DrawerItemView extends RelativeLayout {

	public DrawerItemView(Context context) {
		super(context);
	}
}
