/*
 * Overlays a drawable on the standard bar: setProgressIndicator stores it and asks for a redraw,
 * and each onDraw places it.
 */
package com.pax.pkclient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A horizontal ProgressBar that draws its indicator at the current progress. */
public class SaundProgressBar extends ProgressBar {
    private Drawable mIndicator;

    public SaundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressIndicator(Drawable indicator) {
        mIndicator = indicator;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The guard also keeps the division by getMax() below from dividing by zero.
        if (mIndicator == null || getMax() <= 0) {
            return;
        }
        // Width left for the indicator's left edge, so at full progress its right edge meets the
        // right padding.
        int track = getWidth() - getPaddingLeft() - getPaddingRight() - mIndicator.getBounds().width();
        canvas.save();
        // For example, width 200, paddings 10 each and an indicator 20 wide give a track of 160,
        // so progress 50 of 100 puts it at x = 10 + 80 = 90.
        canvas.translate(getPaddingLeft() + (float) track * getProgress() / getMax(),
                (getHeight() - mIndicator.getBounds().height()) / 2f);
        mIndicator.draw(canvas);
        canvas.restore();
    }
}
