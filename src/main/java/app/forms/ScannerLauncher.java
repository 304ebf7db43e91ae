/*
 * Starts a scanner activity through the main activity and routes its result to a form group
 * listener, with the message type choosing the scanner. Type 548 starts the VIN scanner through an
 * intent action, and type 815 starts ScannerActivity. Nothing happens for other types or when
 * there is no main activity.
 */
package app.forms;

import android.content.Intent;

import callback.FormGroupListener;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.view.ScannerActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ScannerLauncher {
    public static final Companion companion = new Companion(null);

    private final void launchVinScanner(FormGroupListener resultListener) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            Intent callbackIntent = new Intent();
            // Passes no activity class, only an intent with an action and a text/plain type, and
            // reuses 548 as the request code.
            callbackIntent.setAction("com.mosolf.vinocr.scanvin");
            callbackIntent.setType("text/plain");
            mainActivity.startActivityWithCallback(null, 548, resultListener, callbackIntent);
        }
    }

    private final void launchBarcodeScanner(FormGroupListener resultListener) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            Intent callbackIntent = new Intent();
            // Asks for one barcode through the max_barcodes extra; 815 doubles as the request
            // code.
            callbackIntent.putExtra("max_barcodes", 1);
            mainActivity.startActivityWithCallback(ScannerActivity.class, 815, resultListener, callbackIntent);
        }
    }

    public final void dispatchScanResult(int messageType, FormGroupListener resultListener) {
        Intrinsics.checkNotNullParameter(resultListener, "resultListener");
        // Any other message type is ignored.
        if (messageType != 548) {
            if (messageType == 815) {
                launchBarcodeScanner(resultListener);
                return;
            }
            return;
        }
        launchVinScanner(resultListener);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
