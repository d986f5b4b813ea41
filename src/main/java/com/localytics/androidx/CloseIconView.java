/*
 * Draws an X: two diagonal gray lines, each 4dp thick, across the view's bounds. Both ends of each
 * line are pulled in from the corners by an inset computed once in the constructor.
 */
package com.localytics.androidx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

class CloseIconView extends View
{
    private float inset;
    private int   color;
    private float strokeWidth;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected CloseIconView(Context context) {
        super(context, null, 0);

        color = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        double x = strokeWidth / 2.0;
        double y = Math.pow(strokeWidth, 2.0) / 2.0;
        double z = Math.sqrt(y);
        // The inset always comes out to strokeWidth / 2. With an 8px stroke: x = 4, y = 32, z ≈
        // 5.66, and inset = sqrt(32 - 16) = 4.
        inset = (float) Math.sqrt(Math.pow(z, 2.0) - Math.pow(x, 2.0));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // With BUTT caps the lines stop exactly at their end points and do not extend past them.
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        canvas.drawLine(inset, inset, getWidth() - inset, getHeight() - inset, paint);
        canvas.drawLine(inset, getHeight() - inset, getWidth() - inset, inset, paint);
    }
}
