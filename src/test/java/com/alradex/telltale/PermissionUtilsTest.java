/*
 * Exercises PermissionUtils against a GoogleActivity set up fresh before each test under
 * Robolectric. One test walks a permission's status from first request through denial to grant,
 * changing shadow package-manager and application state between calls. The others show the
 * explanation or exit dialog and check its text against the app's string resources. They then
 * press a button and drain the main looper, so the click's handlers run before the shared
 * dialog-finished flag, the requested permissions and the started activities are read.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.alradex.gameapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    private GoogleActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(GoogleActivity.class).setup().get();
    }

    /**
     * Takes the most recent AlertDialog, asserts its message and checks that the dialog is not yet
     * marked finished, so a later true can only come from the click.
     */
    private AlertDialog shownDialog(String expectedMessage) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(expectedMessage, shadowOf(dialog).getMessage().toString());
        assertFalse(PermissionUtils.getPermissionDialogFinished());
        return dialog;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click posted, including dismissal callbacks,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusFollowsGrantsAndEarlierRequests() {
        String permission = PermissionUtils.getPermissionString(PermissionUtils.PERM_ID_WRITE_EXTERNAL_STORAGE);
        // The same call on an unchanged activity gives first-time-asked once and
        // permanently-denied the next time, so the first call changes what PermissionUtils records
        // about this permission.
        assertEquals(PermissionUtils.PERM_STATUS_FIRSTTIME_ASKED, PermissionUtils.checkPermissionStatus(activity, permission));
        assertEquals(PermissionUtils.PERM_STATUS_PERMANENTLY_DENIED, PermissionUtils.checkPermissionStatus(activity, permission));
        // With the rationale flag set, an earlier denial reads as previously denied rather than
        // permanent.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        assertEquals(PermissionUtils.PERM_STATUS_PREVIOUSLY_DENIED, PermissionUtils.checkPermissionStatus(activity, permission));
        shadowOf(activity.getApplication()).grantPermissions(permission);
        assertEquals(PermissionUtils.PERM_STATUS_GRANTED, PermissionUtils.checkPermissionStatus(activity, permission));
    }

    @Test
    public void explanationThenRequestsPermission() {
        PermissionUtils.showPermissionExplanation(activity, PermissionUtils.PERM_ID_READ_PHONE_STATE);
        click(shownDialog(activity.getString(R.string.text_perm_read_phone_state)), DialogInterface.BUTTON_NEUTRAL);

        assertTrue(PermissionUtils.getPermissionDialogFinished());
        assertTrue(PermissionUtils.getPermissionDialogValue());
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void settingsButtonOpensAppSettingsAndEndsDialogUnanswered() {
        PermissionUtils.showPermissionExplanation(activity, PermissionUtils.PERM_ID_WRITE_EXTERNAL_STORAGE);
        click(shownDialog(activity.getString(R.string.text_perm_write_external_storage)), DialogInterface.BUTTON_POSITIVE);

        // the dismissal asks for the permission after the settings screen was started
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The first started activity is skipped; the settings intent is taken from the second.
        shadowOf(activity).getNextStartedActivity();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertTrue(PermissionUtils.getPermissionDialogFinished());
        assertFalse(PermissionUtils.getPermissionDialogValue());
    }

    @Test
    public void exitMessageIsShown() {
        // its buttons end the process, so it is left open
        PermissionUtils.showPermissionExitMessage(activity, PermissionUtils.PERM_ID_WRITE_EXTERNAL_STORAGE);
        shownDialog(activity.getString(R.string.text_perm_write_external_storage_exit));
    }
}
