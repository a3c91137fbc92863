package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.util.Collections;

/**
 * Stand-in for com.google.zxing.client.android.CaptureActivity (the ZXing Barcode Scanner's scan screen).
 * There is no camera here: it decodes a QR code with zxing core from the image file whose path the default
 * SharedPreferences hold under {@link #PREF_SCAN_IMAGE}.
 * Answers RESULT_OK with the text in SCAN_RESULT, or RESULT_CANCELED when no code is found.
 */
public class CaptureActivity extends Activity
{
    public static final String PREF_SCAN_IMAGE = "scan_image";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String text = decode();
        if (text != null)
        {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        }
        else
        {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private String decode()
    {
        String path = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_SCAN_IMAGE, "");
        try (FileInputStream in = new FileInputStream(path))
        {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            return new MultiFormatReader().decode(image,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        }
        catch (Exception e)
        {
            Log.w("CaptureActivity", "no code found: " + e);
            return null;
        }
    }
}
