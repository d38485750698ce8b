// Stand-in for Play services' GoogleApiAvailability (not rebuilt): services count as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public void makeGooglePlayServicesAvailable(Activity activity) {
    }

    /** A plain dialog that names the error. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setNeutralButton(android.R.string.ok, null).create();
    }
}
