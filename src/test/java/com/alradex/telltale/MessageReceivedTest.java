/*
 * Checks that a received push message is posted as a notification whose open intent targets
 * GoogleActivity and carries the message, and that the reception is sent to a local
 * EventLogServer. postedFor delivers a bundle to the service, reads notification 0, checks its
 * content intent and returns it for title and text checks. The test covers a message with
 * gcm.notification keys while GoogleActivity is running, then a data-only message with
 * pinpoint.notification keys after that activity is destroyed, both giving a title and text. The
 * log body and request headers are checked for message fields, custom data, the game and platform,
 * and the machine ID set at the start.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eventlog.EventLogServer;

/** One finished event-log request a JVM: the client's worker then holds 60 s. */
@RunWith(RobolectricTestRunner.class)
public class MessageReceivedTest {
    private static Notification postedFor(TelltaleFirebaseMessagingService service, Bundle push) {
        service.onMessageReceived(new RemoteMessage(push));
        // Each message is expected under notification ID 0, so the second message's notification
        // is read back from the same ID.
        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(0);
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TelltaleFirebaseMessagingService.INTENT_ACTION_NOTIFICATION_OPEN, open.getAction());
        assertEquals(GoogleActivity.class.getName(), open.getComponent().getClassName());
        RemoteMessage carried = open.getParcelableExtra(TelltaleFirebaseMessagingService.INTENT_EXTRA_REMOTE_MESSAGE);
        // The carried RemoteMessage is matched to the push by its message ID.
        assertEquals(push.getString("google.message_id"), carried.getMessageId());
        return notification;
    }

    @Test
    public void receivedMessageIsLoggedAndNotified() throws Exception {
        EventLogServer server = new EventLogServer(0);
        // the device's own id, which Robolectric leaves unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "8af3c2d1e5b7a904");
        // Set up before the first message so that the activity is running when it arrives.
        ActivityController<GoogleActivity> running = Robolectric.buildActivity(GoogleActivity.class).setup();
        TelltaleFirebaseMessagingService service = Robolectric.setupService(TelltaleFirebaseMessagingService.class);

        Bundle push = new Bundle();
        push.putString("from", "sender-1");
        push.putString("google.message_id", "message-1");
        // Expected back as the string "1700000000000" in message_sent_time.
        push.putLong("google.sent_time", 1700000000000L);
        push.putString("gcm.notification.title", "New episode");
        push.putString("gcm.notification.body", "Episode 2 is out");
        // A custom key, expected under message_data in the log body.
        push.putString("episode", "2");
        Notification notification = postedFor(service, push);
        assertEquals("New episode", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Episode 2 is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Waits for the one logged request, with 30 passed as the limit to take.
        EventLogServer.Received received = server.take(30);
        JSONObject log = received.body.getJSONObject("push_notification_log");
        assertEquals("message_reception", log.getString("event_type"));
        assertEquals("message-1", log.getString("message_id"));
        assertEquals("sender-1", log.getString("message_from"));
        assertEquals("1700000000000", log.getString("message_sent_time"));
        assertEquals("2", log.getJSONObject("message_data").getString("episode"));
        // The game value batman2 appears both in the body's headers object and as a real request
        // header, beside the platform and the ANDROID_ID set above.
        assertEquals("batman2", log.getJSONObject("headers").getString("X-TTG-game"));
        assertEquals("batman2", received.headers.getFirst("X-TTG-game"));
        assertEquals("android", received.headers.getFirst("X-TTG-platform"));
        assertEquals("8af3c2d1e5b7a904", received.headers.getFirst("X-TTG-machineId"));

        // a data-only message, with no activity running: the launcher activity opens it
        running.pause().stop().destroy();
        Bundle dataOnly = new Bundle();
        dataOnly.putString("google.message_id", "message-2");
        dataOnly.putString("pinpoint.notification.title", "Come back");
        dataOnly.putString("pinpoint.notification.body", "Your story awaits");
        notification = postedFor(service, dataOnly);
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your story awaits", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
