/*
 * Checks that a deletion notice from the push server reaches the event log: onDeletedMessages
 * posts one JSON request, which is read back from a local EventLogServer, and its
 * push_notification_log entry must name the event and the game header.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eventlog.EventLogServer;

/** One finished event-log request a JVM: the client's worker then holds 60 s. */
@RunWith(RobolectricTestRunner.class)
public class MessagesDeletedTest {
    @Test
    public void deletionIsLogged() throws Exception {
        // Created before the service call, so it is ready when the request is posted.
        EventLogServer server = new EventLogServer(0);
        Robolectric.setupService(TelltaleFirebaseMessagingService.class).onDeletedMessages();

        EventLogServer.Received received = server.take(30);
        JSONObject log = received.body.getJSONObject("push_notification_log");
        assertEquals("message_deletion", log.getString("event_type"));
        assertEquals("batman2", log.getJSONObject("headers").getString("X-TTG-game"));
        assertEquals("application/json", received.headers.getFirst("content-type"));
    }
}
