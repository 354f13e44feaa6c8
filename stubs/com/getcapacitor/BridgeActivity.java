// Stand-in for the web UI runtime's activity (Capacitor's BridgeActivity), which is not served
// here. The real one hosts the web pages that write the "CapacitorStorage" preferences; this one
// is a plain Activity so that the widgets' tap target starts.
package com.getcapacitor;

import android.app.Activity;

public class BridgeActivity extends Activity {
}
