/*
 * Drives GoogleActivity through its Robolectric lifecycle and through TelltaleActivity's static
 * entry points, as the engine calls them, and checks the activities started, dialogs shown and
 * NativeEngine calls recorded. Before each test the recorded engine calls and the achievement IDs
 * collected in Games.Achievements.unlocked are cleared, then a fresh activity is set up, which the
 * assertions show to be signed in. The tests cover the launcher entry, achievements and sign-in
 * across stop, suspension and connection failures, the error dialog's saved state, video capture,
 * platform facts, and registration of the notification token. Started intents are read one at a
 * time, so each check sees only what its own step started.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;

import com.alradex.gameapp.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GoogleActivityTest {
    private ActivityController<GoogleActivity> controller;
    private GoogleActivity activity;

    @Before
    public void launch() {
        NativeEngine.clear();
        Games.Achievements.unlocked.clear();
        controller = Robolectric.buildActivity(GoogleActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Consumes and returns the action of the next started activity, or null when none is left.
     */
    private String nextStartedAction() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getAction();
    }

    @Test
    public void launchesFromTheManifestAndConnectsUntilStopped() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(activity.getPackageName());
        List<ResolveInfo> launchers = activity.getPackageManager().queryIntentActivities(main, 0);
        // The manifest's launcher entry resolves to GoogleActivity.
        assertEquals(GoogleActivity.class.getName(), launchers.get(0).activityInfo.name);

        TelltaleActivity.openAchievementUI();
        assertEquals(Games.Achievements.ACTION_SHOW, nextStartedAction());

        // After stop, isSignedIn is false and the achievements request starts nothing.
        controller.pause().stop();
        assertFalse(TelltaleActivity.isSignedIn());
        TelltaleActivity.openAchievementUI();
        assertNull(nextStartedAction());

        // A suspension with cause 1 is asserted to make the achievements UI open again.
        activity.onConnectionSuspended(1);
        TelltaleActivity.openAchievementUI();
        assertEquals(Games.Achievements.ACTION_SHOW, nextStartedAction());
    }

    @Test
    public void signInFailureWithResolutionStartsIt() {
        controller.pause().stop();
        // FLAG_IMMUTABLE is required for PendingIntent on Android 12 and later.
        PendingIntent resolution = PendingIntent.getActivity(activity, 0,
                new Intent("resolve.sign.in"), PendingIntent.FLAG_IMMUTABLE);
        activity.onConnectionFailed(new ConnectionResult(4, resolution));
        // A failure that carries a resolution starts it for a result under request code 1001.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // RESULT_OK for request 1001 restores sign-in, while RESULT_CANCELED shows the
        // signin_failure dialog.
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        TelltaleActivity.openAchievementUI();
        assertEquals(Games.Achievements.ACTION_SHOW, nextStartedAction());

        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.signin_failure),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void signInFailureWithoutResolutionShowsErrorDialogUntilDismissed() {
        activity.onConnectionFailed(new ConnectionResult(2, null));
        // Idling lets the posted error dialog show.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        // resolving_error is saved as true while the error dialog shows and as false once it is
        // dismissed.
        assertTrue(state.getBoolean("resolving_error"));

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onSaveInstanceState(state);
        assertFalse(state.getBoolean("resolving_error"));
    }

    @Test
    public void unlocksTrimmedAchievementOnlyWhenConnected() {
        // The ID is trimmed of surrounding whitespace, and the unlock made after stop is dropped,
        // so only the first ID is recorded.
        TelltaleActivity.onUnlockAchievement("  ach_first_episode \n");
        controller.pause().stop();
        TelltaleActivity.onUnlockAchievement("ach_second_episode");
        assertEquals(Collections.singletonList("ach_first_episode"), Games.Achievements.unlocked);
    }

    @Test
    public void startsCaptureOverlay() {
        TelltaleActivity.startVideoRecording();
        assertEquals(Games.Videos.ACTION_CAPTURE_OVERLAY, nextStartedAction());
    }

    @Test
    public void answersPlatformFacts() {
        // Defaults after setup: provider "Google", signed in, an empty Facebook token, no Facebook
        // login, and not a TV until UiModeManager reports television mode.
        assertEquals("Google", TelltaleActivity.getPurchaseProvider());
        assertTrue(TelltaleActivity.isSignedIn());
        assertEquals("", TelltaleActivity.getFacebookAcessToken("email"));
        assertFalse(TelltaleActivity.isFacebookLoginActive());
        assertFalse(TelltaleActivity.doFacebookLogin("email"));
        assertFalse(TelltaleActivity.isTV());
        shadowOf(activity.getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(TelltaleActivity.isTV());
    }

    @Test
    public void notificationAddressIsRegisteredOnceAndOnRefresh() throws Exception {
        // the engine calls the private entry point through JNI
        Method getNotificationAddress = GoogleActivity.class.getDeclaredMethod("getNotificationAddress");
        // setAccessible is needed to call a private method, and invoke(null) works because the
        // method is static.
        getNotificationAddress.setAccessible(true);
        String token = (String) getNotificationAddress.invoke(null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
        assertEquals(token, getNotificationAddress.invoke(null));
        // Two calls return the same token but register it with the engine only once.
        assertEquals(Arrays.asList(Arrays.asList(token)), NativeEngine.calls("nativeRegisterFirebaseInstance"));

        // A token refresh registers again, giving two registrations.
        Robolectric.setupService(TelltaleFirebaseInstanceIDService.class).onTokenRefresh();
        assertEquals(2, NativeEngine.calls("nativeRegisterFirebaseInstance").size());
    }
}
