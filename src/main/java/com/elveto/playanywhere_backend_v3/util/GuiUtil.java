/*
 * Small stateless helpers for views: turning a drawable into a bitmap, setting a background,
 * formatting a duration, and reading the display size in pixels.
 */
package com.elveto.playanywhere_backend_v3.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Locale;

/** View and display helpers. */
public class GuiUtil
{
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        // A bitmap drawable that already holds a bitmap returns that bitmap directly, without
        // drawing.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        // Drawables with no intrinsic size report -1, so each side is clamped to at least 1 pixel,
        // since createBitmap rejects sizes of zero or less.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Sets or (with null) clears a view's background. */
    public static void setBackground(View view, Drawable drawable)
    {
        view.setBackground(drawable);
    }

    /** "m:ss", or "h:mm:ss" from one hour. */
    public static String makeTimeString(Context context, long seconds)
    {
        seconds = Math.max(0, seconds);
        // For example, 3725 seconds gives h 1, m 2, s 5 and so "1:02:05", while 125 seconds gives
        // "2:05"; negative input shows as "0:00".
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    public static int getDisplayWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context)
    {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
