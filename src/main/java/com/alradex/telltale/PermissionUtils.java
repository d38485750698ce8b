/*
 * Maps the app's numeric permission IDs to Android permission names and user-facing texts, tells
 * apart the request states of a permission, and shows an explanation dialog whose outcome can be
 * polled. checkPermissionStatus combines the runtime grant check, the rationale flag and an "asked
 * before" flag kept per permission in shared preferences. From these it separates a first request,
 * an earlier denial and a permanent denial. Both public dialog helpers go through
 * showPermissionDialog, which records the pending dialog in one shared static status object. Other
 * threads poll that object while the dialog runs on the UI thread, and when the dialog closes the
 * stored callback either requests the permission or exits the process.
 */
package com.alradex.telltale;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.alradex.gameapp.R;

public class PermissionUtils {

    /**
     * The IDs also serve as request codes for requestPermissions, so permission results carry them
     * back.
     */
    public final static int PERM_ID_READ_PHONE_STATE = 1;
    public final static int PERM_ID_WRITE_EXTERNAL_STORAGE = 2;


    /**
     * Status codes returned by checkPermissionStatus.
     */
    public final static int PERM_STATUS_GRANTED = 0;
    public final static int PERM_STATUS_FIRSTTIME_ASKED = 1;
    public final static int PERM_STATUS_PREVIOUSLY_DENIED = 2;
    public final static int PERM_STATUS_PERMANENTLY_DENIED = 3;

    /**
     * Preferences file holding one boolean per permission name. The value is true, the default,
     * until the permission is first asked for.
     */
    private final static String PERM_PREFS_NAME = "PermissionPrefs";

    public static String getPermissionString(int permID) {
        // IDs not listed give an empty string. The explanation and exit-message lookups below work
        // the same way.
        String permission = "";

        switch (permID) {
            case PERM_ID_READ_PHONE_STATE:
                permission = Manifest.permission.READ_PHONE_STATE;
                break;
            case PERM_ID_WRITE_EXTERNAL_STORAGE:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
        }

        return permission;
    }

    public static String getPermissionExplanation(Activity activity, int permID) {
        String explanation = "";

        switch (permID) {
            case PERM_ID_READ_PHONE_STATE:
                explanation = activity.getString(R.string.text_perm_read_phone_state);
                break;
            case PERM_ID_WRITE_EXTERNAL_STORAGE:
                explanation = activity.getString(R.string.text_perm_write_external_storage);
                break;
        }

        return explanation;
    }

    public static String getPermissionExitMessage(Activity activity, int permID) {
        String message = "";

        // Only the storage permission has an exit message. Every other ID gives an empty string.
        switch (permID) {
            case PERM_ID_WRITE_EXTERNAL_STORAGE:
                message = activity.getString(R.string.text_perm_write_external_storage_exit);
                break;
        }

        return message;
    }

    public static boolean isPermissionRequired(int permID) {
        boolean required = false;

        // Only WRITE_EXTERNAL_STORAGE counts as required. Any other ID gives false.
        switch (permID) {
            case PERM_ID_WRITE_EXTERNAL_STORAGE:
                required = true;
                break;
        }

        return required;
    }

    public static boolean usesRuntimePermissions() {
        // Runtime prompts exist from Android 6.0 (M). Below that, permissions are granted at
        // install, so shouldAskForPermission is false there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldAskForPermission(Context context, String permission) {
        return usesRuntimePermissions() && !hasPermission(context, permission);
    }

    /**
     * The outcome arrives in the activity's onRequestPermissionsResult with permID as the request
     * code.
     */
    public static void askForPermission(Activity activity, String permission, int permID) {
        // Ask for permission with callback id
        ActivityCompat.requestPermissions(activity, new String[] { permission }, permID);
    }

    /**
     * A granted permission, or any device before M, gives GRANTED. If the rationale flag is set
     * the result is PREVIOUSLY_DENIED. Without the rationale flag, a permission never asked for
     * gives FIRSTTIME_ASKED and is marked as asked, and any later call gives PERMANENTLY_DENIED.
     * So two calls before any request is made return FIRSTTIME_ASKED and then PERMANENTLY_DENIED.
     */
    public static int checkPermissionStatus(Activity activity, String permission) {
        int status = PERM_STATUS_GRANTED;

        if (shouldAskForPermission(activity, permission)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                status = PERM_STATUS_PREVIOUSLY_DENIED;
            }
            else {
                if (isFirstTimeAskingForPermission(activity, permission)) {
                    setAskedForPermission(activity, permission);
                    status = PERM_STATUS_FIRSTTIME_ASKED;
                }
                else {
                    status = PERM_STATUS_PERMANENTLY_DENIED;
                }
            }
        }

        return status;
    }

    public static void showPermissionExplanation(Activity activity, int permID) {

        // Get explanation message
        String explanation = getPermissionExplanation(activity, permID);

        // Ignores the result, so the permission is requested whether the dialog closes through OK,
        // through SETTINGS or by dismissal.
        class PermissionDialogCallback implements IPermissionDialogCallback {
            private Activity mActivity;
            private int mPermissionID;

            public PermissionDialogCallback(Activity activity, int permID) {
                mActivity = activity;
                mPermissionID = permID;
            }

            public void onclick(boolean result) {
                String permission = getPermissionString(mPermissionID);
                askForPermission(mActivity, permission, mPermissionID);
            }
        }

        // Show permission dialog
        showPermissionDialog(activity, explanation, new PermissionDialogCallback(activity, permID));
    }

    public static void showPermissionExitMessage(Activity activity, int permID) {

        // Get exit message
        String explanation = getPermissionExitMessage(activity, permID);

        class PermissionDialogCallback implements IPermissionDialogCallback {
            /**
             * Exits the process however the dialog is closed.
             */
            public void onclick(boolean result) {
                // Exit app
                System.exit(0);
            }
        }

        // Show permission dialog
        showPermissionDialog(activity, explanation, new PermissionDialogCallback());
    }


    private static boolean isFirstTimeAskingForPermission(Context context, String permission){
        // Defaults to true, so a permission with no stored entry counts as never asked.
        return context.getSharedPreferences(PERM_PREFS_NAME, Context.MODE_PRIVATE).getBoolean(permission, true);
    }

    private static void setAskedForPermission(Context context, String permission){
        SharedPreferences.Editor editor = context.getSharedPreferences(PERM_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(permission, false);
        // commit writes synchronously, so the flag is stored before the status is returned.
        editor.commit();
    }




    ///
    /// Permission explanation dialog
    ///
    private interface IPermissionDialogCallback {
        void onclick(boolean result);
    }

    private static class PermissionDialogStatus {
        /**
         * With these defaults, polling before any dialog reports finished with a positive result.
         */
        public boolean finished = true;
        public boolean result = true;
        public IPermissionDialogCallback callback = null;
    }

    /**
     * One instance is shared by every dialog. Showing a new dialog replaces the callback of any
     * dialog still pending.
     */
    private static PermissionDialogStatus permissionDialogStatus = null;

    /**
     * Created on first use and reused after that.
     */
    private static PermissionDialogStatus getPermissionDialogStatus() {
        if (permissionDialogStatus == null) {
            permissionDialogStatus = new PermissionDialogStatus();
        }

        return permissionDialogStatus;
    }

    public static boolean getPermissionDialogFinished() {
        PermissionDialogStatus status = getPermissionDialogStatus();

        // Locking on the status object lets a polling thread see the writes made on the UI thread.
        synchronized (status) {
            return status.finished;
        }
    }

    public static boolean getPermissionDialogValue()  {
        PermissionDialogStatus status = getPermissionDialogStatus();

        synchronized (status) {
            return status.result;
        }
    }


    /**
     * setOnDismissListener on AlertDialog.Builder needs API 17, which matches this annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void showPermissionDialog(final Activity activity, final String message, final IPermissionDialogCallback callback){
        final PermissionDialogStatus status = getPermissionDialogStatus();

        synchronized (status) {
            // Marked unfinished before the dialog is posted to the UI thread, so a poll right
            // after this call returns false.
            status.finished = false;
            status.callback = callback;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                final DialogInterface.OnDismissListener dismissed = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        synchronized (status) {
                            // The finished check makes the callback run only once. The OK click
                            // sets finished first, so the dismissal that follows does nothing. The
                            // callback runs while the status lock is held.
                            if (!status.finished) {
                                status.finished = true;
                                status.result = false;
                                if (status.callback != null) {
                                    status.callback.onclick(false);
                                }
                            }
                        }
                    }
                };
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                    alertDialogBuilder.setMessage(message);
                    alertDialogBuilder.setOnDismissListener(dismissed);

                    alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            synchronized (status) {
                                // An OK click records a positive result and runs the callback with
                                // true.
                                status.finished = true;
                                status.result = true;
                                if (status.callback != null) {
                                    status.callback.onclick(true);
                                }
                            }
                        }
                    });
                    // Opens this app's page in system settings and then cancels the dialog. The
                    // cancel dismisses it, so the dismiss listener records false and runs the
                    // callback.
                    alertDialogBuilder.setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which){
                           Intent i = new Intent();
                           i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                           Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
                           i.setData(uri);

                           activity.startActivity(i);

                           dialog.cancel();
                       }

                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                catch (RuntimeException err) {
                    // The message is logged through String.valueOf, so a null message becomes the
                    // text "null".
                    err.printStackTrace();
                    Log.i("SDL", String.valueOf(err.getMessage()));
                    // The dialog never showed: finish as a dismissal would.
                    dismissed.onDismiss(null);
                }
            }
        });
    }

}
