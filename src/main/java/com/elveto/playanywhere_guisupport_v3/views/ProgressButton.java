/*
 * A Button with a loading state. While loading it refuses clicks and draws a turning arc at its
 * right edge in the current text color. enableLoadingState and disableLoadingState toggle the
 * state through one setter, which also updates clickability and asks for a redraw. onDraw keeps
 * the arc turning by scheduling its own next frame while loading lasts.
 */
package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

/** A Button with a loading state: while loading it ignores clicks and draws a turning arc. */
public class ProgressButton extends Button
{
    /** The button's text, the same in both states. */
    public static class SimpleTextSelector
    {
        private final CharSequence text;

        public SimpleTextSelector(CharSequence text)
        {
            this.text = text;
        }
    }

    private boolean loading;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public ProgressButton(Context context)
    {
        super(context);
        init();
    }

    public ProgressButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        arcPaint.setStyle(Paint.Style.STROKE);
        // Three density-independent pixels; at density 2 the stroke is 6 px wide.
        arcPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setTextSelector(SimpleTextSelector selector)
    {
        setText(selector.text);
    }

    public void enableLoadingState()
    {
        setLoading(true);
    }

    public void disableLoadingState()
    {
        setLoading(false);
    }

    public boolean isLoading()
    {
        return loading;
    }

    private void setLoading(boolean value)
    {
        loading = value;
        // Turning clickability off during loading is backed by the performClick guard below.
        setClickable(!value);
        invalidate();
    }

    @Override
    public boolean performClick()
    {
        return !loading && super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (!loading)
            return;
        // The arc box is half the button height, inset by a quarter of the height. For example, at
        // height 48 and width 200 the box spans 164..188 across and 12..36 down.
        float size = getHeight() / 2f, pad = size / 2f;
        arcRect.set(getWidth() - pad - size, pad, getWidth() - pad, pad + size);
        arcPaint.setColor(getCurrentTextColor());
        // The start angle advances one degree every 3 ms, so a full turn takes 1080 ms; the arc
        // always covers 270 degrees.
        canvas.drawArc(arcRect, (SystemClock.uptimeMillis() / 3) % 360, 270, false, arcPaint);
        // Asks for another frame in 30 ms; once loading ends, the early return stops the frames.
        postInvalidateDelayed(30);
    }
}
