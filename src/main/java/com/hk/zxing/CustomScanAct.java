package com.hk.zxing;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scanner screen DeviceConnectActivity hands to IntentIntegrator: zxing-android-embedded's
 * capture screen, which reads the prompt and orientation lock from the scan intent.
 */
public class CustomScanAct extends CaptureActivity {
}
