/*
 * Shows the ZXing barcode capture screen as this app's own activity, adding nothing to it.
 */
package com.elveto.Jukebox_MnB_Prod.activities;

import com.google.zxing.client.android.CaptureActivity;

public class BarcodeScannerActivity extends CaptureActivity {

}
