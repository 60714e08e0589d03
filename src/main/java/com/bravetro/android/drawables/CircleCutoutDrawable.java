/*
 * Fills the shape white, then clears a circle of radius 43 centred at (50, 50), cutting a hole
 * into the drawable's intrinsic 100 by 100 area.
 */
package com.bravetro.android.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class CircleCutoutDrawable extends ShapeDrawable {

    public CircleCutoutDrawable(Shape s) {
        super(s);
        setIntrinsicHeight(100);
        setIntrinsicWidth(100);

        getPaint().setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Shape s, Canvas cv, Paint p) {
        super.onDraw(s, cv, p);

        // Now draw over it
       Paint paint = new Paint();
       paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
       paint.setColor(0x00FF);

       // The centre and radius are fixed pixels and ignore the bounds, so at exactly 100 by 100 a
       // 7-pixel white ring (50 - 43) is left around the hole.
       cv.drawCircle(50, 50, 43, paint);
    }
}
