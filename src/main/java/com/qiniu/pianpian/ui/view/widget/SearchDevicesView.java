/*
 * Draws four evenly spaced rings and, while searching is on, a sweep-gradient disc rotated by
 * mAngle. Each draw made while searching advances the angle and schedules the next frame, so the
 * animation is a self-repeating invalidate loop. It stops at the first draw after
 * setSearching(false).
 */
package com.qiniu.pianpian.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * The radar background: rings around the centre and, while searching, a sweep turning about it.
 */
public class SearchDevicesView extends View {

    private static final int RING_COLOR = 0x8833CC66;
    private static final int SWEEP_COLOR = 0xAA33CC66;
    // Degrees the sweep turns per frame, and the frame delay in ms.
    private static final int STEP = 4;
    private static final long FRAME_MS = 30;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mSearching;
    private int mAngle;

    public SearchDevicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSearching(boolean searching) {
        mSearching = searching;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy);
        // The shader is cleared first because the previous frame left the sweep shader on this
        // shared paint.
        mPaint.setShader(null);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(RING_COLOR);
        for (int i = 1; i <= 4; i++) {
            // The radii are a quarter, a half, three quarters and all of the smaller half side;
            // for a 400 by 300 view they are 37.5, 75, 112.5 and 150.
            canvas.drawCircle(cx, cy, radius * i / 4, mPaint);
        }
        if (mSearching) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setShader(new SweepGradient(cx, cy, Color.TRANSPARENT, SWEEP_COLOR));
            canvas.save();
            canvas.rotate(mAngle, cx, cy);
            canvas.drawCircle(cx, cy, radius, mPaint);
            canvas.restore();
            // The angle wraps at a full turn: 356 plus 4 gives 0.
            mAngle = (mAngle + STEP) % 360;
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
