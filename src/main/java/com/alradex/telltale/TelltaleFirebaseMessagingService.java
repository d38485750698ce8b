package com.alradex.telltale;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alradex.gameapp.R;

import java.util.List;
import java.util.Map;

import org.libsdl.app.SDLActivity;

/**
 * Manages push notification reception events.
 * 
 */
public class TelltaleFirebaseMessagingService extends FirebaseMessagingService {
	static {
		// Loaded when the class initializes so the native log methods are bound before this
		// service handles any message.
		SDLActivity.loadNativeLibraries();
	}

	private static final String TAG = "Telltale";

	// Intent action when a notification is opened with an activity intent
	public static final String INTENT_ACTION_NOTIFICATION_OPEN = "com.alradex.batman200.notificationOpen";
	// Intent action when a notification is dismissed
	static final String INTENT_ACTION_NOTIFICATION_DISMISS = "com.alradex.batman200.notificationDismiss";

	static final String INTENT_EXTRA_REMOTE_MESSAGE = "com.alradex.batman200.remoteMessage";
	static final String INTENT_EXTRA_WAS_RECEIVED_IN_FOREGROUND = "com.alradex.batman200.wasReceivedInForeground";

	/**
	 * Constructs and returns an array of strings containing a consecutive
	 * sequence of key-value pairs for each String extra included in the
	 * specified intent. Returns an empty array if the specified intent contains
	 * no extras or no String extras. Each key-value pair has the key as the
	 * first element and the value as the second element.
	 */
	@CheckResult
	static String[] flattenStringExtras(final Intent intent) {
		// The key set is walked twice, first to size the array and then to fill it. getString
		// yields null for non-String values, so those keys are skipped in both passes. Example:
		// extras {a:"x", n:5} give ["a","x"].
		final Bundle extras = intent.getExtras();

		if (extras == null) {
			return new String[0];
		} else {
			int numStringValues = 0;

			for (String name : extras.keySet()) {
				final String value = extras.getString(name);

				if (value != null) {
					++numStringValues;
				}
			}

			// Length is twice the String count, e.g. 3 String extras give 6 elements. Both passes
			// must use the same null test or the fill no longer matches the size.
			final String[] extrasArray = new String[numStringValues * 2];
			int i = 0;

			for (String name : extras.keySet()) {
				final String value = extras.getString(name);

				if (value != null) {
					extrasArray[i++] = name;
					extrasArray[i++] = value;
				}
			}

			return extrasArray;
		}
	}

	/**
	 * Constructs and returns an array of strings containing a consecutive
	 * sequence of key-value pairs for the elements of specified
	 * {@link Map<String, String>}. Returns an empty array if the specified
	 * {@link Map<String, String>} contains no elements. Each key-value pair is
	 * comprised of the key as the first element and the value as the second
	 * element.
	 */
	@CheckResult
	private static String[] flattenStringMap(Map<String, String> map) {
		int numStringValues = 0;

		// Null values are left out here and skipped below, so the result never holds a null entry.
		for (String value : map.values()) {
			if (value != null) {
				++numStringValues;
			}
		}

		final String[] pairsArray = new String[numStringValues * 2];
		int i = 0;

		for (String name : map.keySet()) {
			final String value = map.get(name);

			if (value != null) {
				pairsArray[i++] = name;
				pairsArray[i++] = value;
			}
		}

		return pairsArray;
	}

	/**
	 * Asynchronously sends an event log request for a reception event for the
	 * provided remote message.
	 */
	private void httpPostReceptionEventAsync(final RemoteMessage message,
			boolean appIsInForeground) {
		final Context context = getApplicationContext();

		TelltalePrelaunchHttpClient.enqueueMessageReceptionEventLogRequest(
				context, message, appIsInForeground);
	}

	/**
	 * Asynchronously sends an event log request for an opened app event for the
	 * message of the specified intent.
	 */
	public static void httpPostOpenedAppEventAsync(final Context context,
			final Intent intent) {
		TelltalePrelaunchHttpClient.enqueueMessageOpenedAppEventLogRequest(
				context, intent);
	}

	/**
	 * Asynchronously sends an event log request for a message deletion event.
	 */
	private void httpPostDeletionEventAsync() {
		final Context context = getApplicationContext();

		TelltalePrelaunchHttpClient
				.enqueueMessageDeletionEventLogRequest(context);
	}

	@Override
	public void onMessageReceived(final RemoteMessage message) {
		// Foreground state is read once, so the logged event and the notification intent carry the
		// same value.
		final boolean appIsInForeground = isAppInForeground();

		// The reception event is queued before the notification is posted. Both happen for every
		// message, whether or not it has a notification payload.
		httpPostReceptionEventAsync(message, appIsInForeground);
		postNotification(message, appIsInForeground);
	}

	private boolean isAppInForeground() {
		// Determine whether or not the app is in the foreground
		final Context context = getApplicationContext();
		final String packageName = context.getPackageName();

		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager
				.getRunningAppProcesses();

		boolean appIsInForeground = false;

		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only the process named after the package counts, so another process of this app in
			// the foreground does not match.
			if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == process.importance
					&& packageName.equals(process.processName)) {
				appIsInForeground = true;
			}
		}

		return appIsInForeground;
	}

	/**
	 * Returns the launchable activity for this application.
	 */
	private Class<? extends Activity> getLaunchActivityClass() {
		final PackageManager packageManager = getPackageManager();
		final String packageName = getPackageName();
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);

		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		final List<ResolveInfo> activities = packageManager
				.queryIntentActivities(intent, 0);

		for (ResolveInfo activity : activities) {
			ActivityInfo info = activity.activityInfo;

			// The first launcher activity of this package is used. If its class cannot be loaded,
			// the error is rethrown unchecked and no other activity is tried.
			if (info.packageName.equals(packageName)) {
				try {
					return Class.forName(info.name).asSubclass(Activity.class);
				} catch (final ClassNotFoundException ex) {
					throw new RuntimeException(ex);
				}
			}
		}

		// Should not get here
		throw new RuntimeException(new ClassNotFoundException(
				"no launchable activity"));
	}

	/**
	 * Posts a notification for the parameter remote message using the
	 * parameter parsed data.
	 *
	 * @param message
	 *            The Pinpoint remote message
	 * @param appIsInForeground
	 *            Whether or not the app is in the foreground
	 */
	private void postNotification(final RemoteMessage message,
			boolean appIsInForeground) {
		final Class<? extends Activity> cls;

		// Uses the running activity's class when there is one, so CLEAR_TOP reaches that instance.
		// Otherwise the launcher activity is used.
		if (TelltaleActivity.mTelltaleSingleton != null) {
			cls = TelltaleActivity.mTelltaleSingleton.getClass();
		} else {
			cls = getLaunchActivityClass();
		}

		final Intent intent = new Intent(INTENT_ACTION_NOTIFICATION_OPEN,
				null, this, cls);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(INTENT_EXTRA_REMOTE_MESSAGE, message);
		intent.putExtra(INTENT_EXTRA_WAS_RECEIVED_IN_FOREGROUND,
				appIsInForeground);

		final RemoteMessage.Notification notification = message
				.getNotification();
		final Map<String, String> data = message.getData();
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		final String title;

		// The notification payload takes precedence. Data-only messages supply title and body
		// through data keys; if a key is absent, the value is null.
		if (notification != null) {
			title = notification.getTitle();
		} else {
			title = data.get("pinpoint.notification.title");
		}

		final String body;

		if (notification != null) {
			body = notification.getBody();
		} else {
			body = data.get("pinpoint.notification.body");
		}

		final Uri sound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// Request code 0 is fixed, so each new PendingIntent targets the same slot, and
		// FLAG_UPDATE_CURRENT puts this message in it. FLAG_ONE_SHOT lets it fire only once.
		final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		final NotificationCompat.Builder b = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_ic_notification)
				.setContentTitle(title).setContentText(body)
				.setAutoCancel(true).setSound(sound)
				.setContentIntent(pendingIntent);
		final Notification n = b.build();

		// Id 0 is always used, so a new message replaces any notification still shown.
		notificationManager.notify(0, n);
	}

	@Override
	public void onDeletedMessages() {
		httpPostDeletionEventAsync();
	}

	static void logMessageReceptionEvent(final RemoteMessage message,
			boolean appIsInForeground) {
		// Only the data map is logged, with null values dropped.
		final Map<String, String> map = message.getData();
		final String[] stringData = flattenStringMap(map);

		logMessageReceptionEvent(stringData, appIsInForeground);
	}

	private static native void logMessageReceptionEvent(String[] stringData,
			boolean isInForeground);

	static native void logMessageOpenedAppEvent(String[] stringData);

	private static native void logMessageDeletionEvent();
}
