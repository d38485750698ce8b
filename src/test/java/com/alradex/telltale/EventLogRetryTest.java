package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eventlog.EventLogServer;

/** One finished event-log request a JVM: the client's worker then holds 60 s. */
@RunWith(RobolectricTestRunner.class)
public class EventLogRetryTest {
    @Test
    public void refusedAndUnavailableAreRetriedAndClientErrorIsDropped() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("eventlog.url", EventLogServer.url(port));
        Robolectric.setupService(TelltaleFirebaseMessagingService.class).onDeletedMessages();
        Thread.sleep(500);

        // the connection was refused until now
        EventLogServer server = new EventLogServer(port);
        server.answerNext(503, "0");
        server.answerNext(400, "0");
        assertNotNull(server.take(30));
        EventLogServer.Received retried = server.take(30);
        assertEquals("message_deletion", retried.body.getJSONObject("push_notification_log").getString("event_type"));
        // the 400 ends the request, though its Retry-After would allow another try at once
        assertNull(server.take(3));
    }
}
