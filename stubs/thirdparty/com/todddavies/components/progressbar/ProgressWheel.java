package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for com.todddavies.components.progressbar.ProgressWheel (the ProgressWheel library):
 * draws a circular track and an arc of the progress, 0..360 degrees.
 */
public class ProgressWheel extends View
{
    private static final float BAR_WIDTH = 4f;

    private int progress = 0;
    private int paddingLeft = 5, paddingTop = 5, paddingRight = 5, paddingBottom = 5;
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    /**
     * Rim and bar colours and the bar width are fixed in this stub, and the attribute set only
     * goes to View, unlike the library, which reads these from the wheel's XML attributes.
     */
    public ProgressWheel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(BAR_WIDTH);
        rimPaint.setColor(0x44000000);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(BAR_WIDTH);
        barPaint.setColor(0xFF33B5E5);
    }

    public void setProgress(int progress)
    {
        this.progress = Math.max(0, Math.min(360, progress));
        invalidate();
    }

    public void setPaddingLeft(int padding)
    {
        paddingLeft = padding;
        invalidate();
    }

    public void setPaddingRight(int padding)
    {
        paddingRight = padding;
        invalidate();
    }

    public void setPaddingTop(int padding)
    {
        paddingTop = padding;
        invalidate();
    }

    public void setPaddingBottom(int padding)
    {
        paddingBottom = padding;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float half = BAR_WIDTH / 2;
        bounds.set(paddingLeft + half, paddingTop + half,
                getWidth() - paddingRight - half, getHeight() - paddingBottom - half);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
