// Stand-in for the Play Games sample's BaseGameUtils (a sample, not served): only the call that
// this app makes.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

public class BaseGameUtils {
    /** Shows a dialog with the given error text. */
    public static void showActivityResultError(Activity activity, int requestCode, int actResp,
                                               int errorDescription) {
        new AlertDialog.Builder(activity).setMessage(errorDescription)
                .setNeutralButton(android.R.string.ok, null).create().show();
    }
}
