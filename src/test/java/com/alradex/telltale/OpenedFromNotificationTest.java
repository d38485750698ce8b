/*
 * Checks that opening the game from a push notification logs a message_opened_app event carrying
 * the push's id, sender, data and game header. A plain launch and teardown comes first. Then a
 * second GoogleActivity is built from an intent with the notification-open action and a
 * RemoteMessage extra. The first request taken from the local EventLogServer is then inspected.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eventlog.EventLogServer;

/** One finished event-log request a JVM: the client's worker then holds 60 s. */
@RunWith(RobolectricTestRunner.class)
public class OpenedFromNotificationTest {
    @Test
    public void resumingFromNotificationLogsOpenedApp() throws Exception {
        EventLogServer server = new EventLogServer(0);
        // a plain launch queues nothing, so the first request is the opened-app one
        Robolectric.buildActivity(GoogleActivity.class).setup().pause().stop().destroy();

        // The bundle mirrors push extras: "from" and "google.message_id" become the message's
        // sender and id, while "season" has no reserved prefix and so lands in its data map.
        Bundle push = new Bundle();
        push.putString("from", "sender-2");
        push.putString("google.message_id", "message-3");
        push.putString("season", "1");
        Intent open = new Intent(TelltaleFirebaseMessagingService.INTENT_ACTION_NOTIFICATION_OPEN)
                .putExtra(TelltaleFirebaseMessagingService.INTENT_EXTRA_REMOTE_MESSAGE, new RemoteMessage(push));
        Robolectric.buildActivity(GoogleActivity.class, open).setup();

        JSONObject log = server.take(30).body.getJSONObject("push_notification_log");
        assertEquals("message_opened_app", log.getString("event_type"));
        assertEquals("message-3", log.getString("message_id"));
        assertEquals("sender-2", log.getString("message_from"));
        assertEquals("1", log.getJSONObject("message_data").getString("season"));
        assertEquals("batman2", log.getJSONObject("headers").getString("X-TTG-game"));
    }
}
