/*
 * An edit text whose hint and magnifier icon are centered by equal side padding, computed once
 * after the first layout; setShowHint switches the hint between empty and the search prompt.
 */
package com.bravetro.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.bravetro.android.utils.FontManager;
import com.webroot.mobile.android.securewifi.R;

public class WebrootSearchEditText extends AppCompatEditText{

	public WebrootSearchEditText(Context context) {
		super(context);
		setupLayout();
	}
	public WebrootSearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupLayout();
	}
	public WebrootSearchEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupLayout();
	}
	private int sidePadding;

	public void setupLayout(){
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				// center hint and icon horizontally
				sidePadding = (getWidth()-(int) (measureHintWidth()+getIconWidth()))/2;
				// With a width of 400, a hint of 150 and an icon of 50, each side gets (400 - 200)
				// / 2 = 100 px. Top and bottom padding become 0, and later hint changes are not
				// re-centered.
				setPadding(sidePadding,0,sidePadding,0);
			}});	
	};
	private float getIconWidth(){
		return getResources().getDrawable(R.drawable.gray_magnify).getIntrinsicWidth();
	}
	/**
	 * Measures with the search_text_size dimension and the Titillium typeface rather than this
	 * view's own paint. getHint() must be non-null here, and an empty hint measures 0.
	 */
	@SuppressLint("ResourceType") 
	public float measureHintWidth(){
		int textSize = getResources().getDimensionPixelSize(R.dimen.search_text_size);
		Paint p = new Paint();
		p.setTextSize(textSize);
		p.setTypeface(FontManager.titilliumRegular);
		return p.measureText(getHint().toString());
	}
	public void setShowHint(boolean show){
		if(!show)
			setHint("");
		else
			setHint(getResources().getString(R.string.search_for_location));
	}

}
