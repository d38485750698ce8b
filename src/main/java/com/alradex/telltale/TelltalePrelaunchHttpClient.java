package com.alradex.telltale;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.CheckResult;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Event log request handling for prelaunch.
 * 
 */
class TelltalePrelaunchHttpClient {
	private static final String TAG = "Telltale";
	/**
	 * One thread runs every request, so sends happen one at a time in queue order, and each delay
	 * also holds back later requests.
	 */
	private static final ScheduledExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor();
	/**
	 * Bounded, fair queue holding up to 100 waiting requests.
	 */
	private static final ArrayBlockingQueue<Request> requestQueue = new ArrayBlockingQueue<Request>(
			100, true);
	/**
	 * Each run handles exactly one request. enqueueRequest submits one run per offer, so a run
	 * whose request was not queued waits in take for a later one.
	 */
	private static final Runnable singleRequestTask = new Runnable() {
		@Override
		public void run() {
			// Take a request from the queue
			Request request = null;

			// Block just-in-time
			while (null == request) {
				try {
					// An interrupt outside shutdown is ignored and the take is retried.
					request = requestQueue.take();
				} catch (final InterruptedException ex) {
					// Stop taking requests if shutting down
					if (scheduler.isShutdown()) {
						return;
					}
				}
			}

			// Send the request
			boolean tryAgain = true;

			// Every send is followed by a delay, including the 60 s wait after a finished request.
			// The loop ends once the request is done or the scheduler shuts down.
			while (tryAgain) {
				request.send();

				if (!scheduler.isShutdown()) {
					request.delay();
				}

				tryAgain = !request.isDone() && !scheduler.isShutdown();
			}
		}
	};

	static void shutdown() {
		// Accepts no new runs and drops pending ones. The running loop is interrupted in its take
		// or delay, or sees the shutdown after its current send, and stops.
		scheduler.shutdownNow();
	}

	static void enqueueMessageReceptionEventLogRequest(
			final Context applicationContext, final RemoteMessage message,
			boolean appIsInForeground) {
		final Request request = Request
				.makeMessageReceptionEventLogRequest(applicationContext,
						message, appIsInForeground);

		enqueueRequest(request);
	}

	static void enqueueMessageOpenedAppEventLogRequest(
			final Context applicationContext, final Intent intent) {
		final Request request = Request.makeMessageOpenedAppEventLogRequest(
				applicationContext, intent);

		enqueueRequest(request);
	}

	static void enqueueMessageDeletionEventLogRequest(
			final Context applicationContext) {
		final Request request = Request
				.makeMessageDeletionEventLogRequest(applicationContext);

		enqueueRequest(request);
	}

	private static void enqueueRequest(final Request request) {
		// When 100 requests are waiting, offer returns false and the request is dropped, but a run
		// is still submitted.
		requestQueue.offer(request);
		scheduler.execute(singleRequestTask);
	}

	private static class Request {
		static final String userAgent = "com.alradex.batman200/1.0";

		private static final String contentType = "application/json";
		/**
		 * Retryable status codes end a request only once numTries exceeds this; all other failures
		 * end it after one try.
		 */
		private static final int maxTries = Integer.MAX_VALUE - 1;
		private static final long rateLimitDelayMilliseconds = 60000L;
		private static final long maxRetryDelayMilliseconds = 600000L;
		/**
		 * Shared by all requests; updated only under the Request class lock.
		 */
		private static int nextSequenceNumber = 0;

		private int sequenceNumber = 0;
		private int numTries = 0;
		/**
		 * -1 means no usable Retry-After; it is reset before every send.
		 */
		private long serverDelayMilliseconds = -1L;
		private boolean isDone = false;
		private boolean isSent = false;
		private Map<String, String> headers = new TreeMap<String, String>();

		byte[] content;

		private Request() {
			synchronized (Request.class) {
				sequenceNumber = nextSequenceNumber++;
			}
		}

		/**
		 * Returns an {@link Request} to log a message reception event for the
		 * parameter message and foreground indicator.
		 */
		static Request makeMessageReceptionEventLogRequest(
				final Context applicationContext, final RemoteMessage message,
				boolean wasReceivedInForeground) {
			final Map<String, String> data = message.getData();
			final String messageId = message.getMessageId();
			final String from = message.getFrom();
			final long sentTime = message.getSentTime();
			final String machineId = TelltaleActivity
					.getMachineID(applicationContext);
			final String gameId = getTelltaleGameId();
			final String dataJson = getJsonFromMessageData(data);
			final StringBuilder sb = new StringBuilder();

			sb.append("{\"push_notification_log\":{");
			sb.append("\"event_type\":\"message_reception\",");
			// The foreground flag is sent as the string "1" or "0".
			sb.append("\"app_in_foreground\":\"")
					.append(wasReceivedInForeground ? '1' : '0').append("\",");
			sb.append("\"message_id\":\"").append(messageId).append("\",");
			sb.append("\"message_from\":\"").append(from).append("\",");
			sb.append("\"message_sent_time\":\"").append(sentTime)
					.append("\",");
			sb.append("\"message_data\":{").append(dataJson).append("},");
			sb.append("\"headers\":{").append("\"X-TTG-machineUser\":\"")
					.append(machineId).append("\",");
			sb.append("\"X-TTG-machineId\":\"").append(machineId).append("\",");
			sb.append("\"X-TTG-game\":\"").append(gameId).append("\",");
			sb.append("\"X-TTG-platform\":\"android\"");
			sb.append("}");
			sb.append("}");
			sb.append("}");

			final String content = sb.toString();

			return makeEventLogRequest(machineId, gameId, content);
		}

		static Request makeMessageOpenedAppEventLogRequest(
				final Context applicationContext, final Intent intent) {
			// The intent must carry the RemoteMessage that postNotification stored under this key.
			final RemoteMessage message = intent
					.getParcelableExtra(TelltaleFirebaseMessagingService.INTENT_EXTRA_REMOTE_MESSAGE);

			final Map<String, String> data = message.getData();
			final String messageId = message.getMessageId();
			final String from = message.getFrom();
			final long sentTime = message.getSentTime();
			final String machineId = TelltaleActivity
					.getMachineID(applicationContext);
			final String gameId = getTelltaleGameId();
			final String dataJson = getJsonFromMessageData(data);
			final String content = "{" + "\"push_notification_log\":{"
					+ "\"event_type\":\"message_opened_app\","
					+ "\"message_id\":\"" + messageId + "\","
					+ "\"message_from\":\"" + from + "\","
					+ "\"message_sent_time\":\"" + sentTime + "\","
					+ "\"message_data\":{" + dataJson + "}," + "\"headers\":{"
					+ "\"X-TTG-machineUser\":\"" + machineId + "\","
					+ "\"X-TTG-machineId\":\"" + machineId + "\","
					+ "\"X-TTG-game\":\"" + gameId + "\","
					+ "\"X-TTG-platform\":\"android\"" + "}" + "}" + "}";

			return makeEventLogRequest(machineId, gameId, content);
		}

		/**
		 * Returns an {@link Request} to log a message deletion event.
		 */
		static Request makeMessageDeletionEventLogRequest(
				final Context applicationContext) {
			final String machineId = TelltaleActivity
					.getMachineID(applicationContext);
			final String gameId = getTelltaleGameId();
			final String content = "{" + "\"push_notification_log\":{"
					+ "\"event_type\":\"message_deletion\","
					+ "\"headers\":{" + "\"X-TTG-machineUser\":\"" + machineId
					+ "\"," + "\"X-TTG-machineId\":\"" + machineId + "\","
					+ "\"X-TTG-game\":\"" + gameId + "\","
					+ "\"X-TTG-platform\":\"android\"" + "}" + "}" + "}";

			return makeEventLogRequest(machineId, gameId, content);
		}

		private static Request makeEventLogRequest(final String machineId,
				final String gameId, final String content) {
			final Request request = new Request();
			final Map<String, String> headers = request.headers;

			// Encoded once as UTF-8 so content-length counts bytes, not chars; "é" adds 2.
			request.content = content.getBytes(StandardCharsets.UTF_8);

			// TreeMap keeps the header names sorted, so they are set on the connection in name
			// order.
			headers.clear();
			headers.put("accept", "application/json");
			headers.put("cache-control", "no-cache");
			headers.put("content-length",
					String.valueOf(request.content.length));
			headers.put("content-type", contentType);
			headers.put("user-agent", userAgent);
			headers.put("X-TTG-game", gameId);
			headers.put("X-TTG-machineId", machineId);
			headers.put("X-TTG-machineUser", machineId);
			headers.put("X-TTG-platform", "android");

			return request;
		}

		private static String getJsonFromMessageData(
				final Map<String, String> messageData) {
			final StringBuilder messageDataJson = new StringBuilder();
			boolean firstElement = true;

			// Pairs are joined with commas and no braces, because callers wrap the result in { }.
			// Example: {a:"1", b:"2"} gives "a":"1","b":"2". String.valueOf turns a null value
			// into "null".
			for (Map.Entry<String, String> entry : messageData.entrySet()) {
				final String key = entry.getKey();
				final String value = entry.getValue();

				if (firstElement) {
					firstElement = false;
				} else {
					messageDataJson.append(",");
				}

				// Escape keys and values so message data cannot break the JSON
				messageDataJson.append(JSONObject.quote(key)).append(":")
						.append(JSONObject.quote(String.valueOf(value)));
			}

			return messageDataJson.toString();
		}

		/**
		 * Returns the back-end game ID derived from the Android application
		 * ID.
		 *
		 * <p>
		 * The "com.alradex." prefix is dropped, along with the trailing
		 * three digits if they start with '1', otherwise the trailing two
		 * digits.
		 */
		private static String getTelltaleGameId() {
			final String result;
			final String applicationId = "com.alradex.batman200";
			// Requires the prefix and at least three trailing digits, or the ID is used as is.
			final String regex = "com\\.alradex\\..*[0-9]{3}";

			if (applicationId.matches(regex)) {
				final int beginIndex = "com.alradex.".length();
				final int idx = applicationId.length() - 3;
				final int endIndex;

				// Example: "com.alradex.game101" gives "game", and
				// "com.alradex.game201" gives "game2".
				if ('1' == applicationId.charAt(idx)) {
					endIndex = applicationId.length() - 3;
				} else {
					endIndex = applicationId.length() - 2;
				}

				result = applicationId.substring(beginIndex, endIndex)
						.toLowerCase();
			} else {
				result = applicationId;

				Log.e(TAG, "unable to derive back-end game ID; defaulting to Android application ID: "
						+ applicationId);
			}

			return result;
		}

		@CheckResult
		String getLoggingIdentifier() {
			// Format is "sequence.try", e.g. "7.2" for the second send of the eighth request.
			return sequenceNumber + "." + numTries;
		}

		boolean isSent() {
			return isSent;
		}

		void send() {
			isSent = true;
			serverDelayMilliseconds = -1L;
			// Incremented before logging, so the first attempt logs as try 1.
			numTries++;

			// Sets a process-wide property, so this affects every HttpURLConnection in the
			// process.
			System.setProperty("http.keepAlive", "false");

			// Timeouts, refused connections and unreachable hosts leave the request not done, so
			// the loop retries after the backoff. Any other IOException, including one from
			// handleResponse, marks the request done and is rethrown unchecked, which ends the
			// run.
			try {
				final URL url = new URL(System.getProperty("eventlog.url", "https://services.gamestudio.example/1/eventlog/"));
				final String loggingId = getLoggingIdentifier();

				Log.i(TAG, "prelaunch request " + loggingId + ": POST "
						+ url.toString());

				final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

				try {
					for (Map.Entry<String, String> nameValue : headers
							.entrySet()) {
						connection.setRequestProperty(nameValue.getKey(), nameValue.getValue());
					}

					connection.setRequestMethod("POST");
					connection.setDoInput(true);
					connection.setDoOutput(true);
					// Must be set before connect, and the written byte count must equal
					// content.length.
					connection.setFixedLengthStreamingMode(content.length);
					connection.connect();

					final OutputStream os = connection.getOutputStream();

					os.write(content, 0, content.length);
					os.close();

					handleResponse(connection);
				} finally {
					// Runs even when handleResponse throws, so the connection is released before
					// the exception reaches the catches.
					connection.disconnect();
				}				
			} catch (SocketTimeoutException | ConnectException | NoRouteToHostException ex) {
				//Network exceptions that can easily be ignored
				Log.e(TAG, "prelaunch request " + getLoggingIdentifier() + " send: "
						+ ex.getMessage());
			} catch (IOException ex) {
				Log.e(TAG, "prelaunch request " + getLoggingIdentifier() + " send: "
						+ ex.getMessage());
				cleanup();
				throw new RuntimeException(ex);
			}
		}

		/**
		 * Handles parameter HTTP-level response information. This method gets
		 * called upon reception of a response to a request, successful or not.
		 *
		 * @param connection
		 *            A connection that indicates an HTTP-level result to a
		 *            request. This result includes a code and message. If the
		 *            result is unsuccessful, additional response headers might
		 *            be present.
		 */
		final void handleResponse(HttpURLConnection connection)
				throws IOException {
			final int responseCode = connection.getResponseCode();
			final String responseMessage = connection.getResponseMessage();
			final String loggingId = getLoggingIdentifier();

			Log.i(TAG, "prelaunch request " + loggingId + " response: "
					+ responseCode + " (" + responseMessage + ")");

			// Any 2xx counts as success; 204 / 100 == 2.
			final boolean success = responseCode / 100 == 2;

			if (success) {
				handleSuccessResponse(connection);
			} else {
				handleFailureResponse(connection);
			}
		}

		/**
		 * Handles parameter HTTP-level failure response information and either
		 * prepares for another request try or prepares for dropping the
		 * request.
		 */
		final void handleFailureResponse(final HttpURLConnection connection)
				throws IOException {
			final int responseCode = connection.getResponseCode();

			switch (responseCode) {
			case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
			case 429: // Too Many Requests
			case HttpURLConnection.HTTP_UNAVAILABLE:
			case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
				// Only these four codes retry. Any other non-2xx status marks the request done
				// after one try.
				if (numTries > maxTries) {
					cleanup();
					break;
				}

				int retryAfterDeltaSeconds = connection.getHeaderFieldInt(
						"retry-after", -1);

				if (retryAfterDeltaSeconds >= 0) {
					// Retry-After With: Retry-After: delta-seconds
					serverDelayMilliseconds = retryAfterDeltaSeconds * 1000;
				} else {
					long retryAfterDate = connection.getHeaderFieldDate(
							"retry-after", -1L);

					if (retryAfterDate >= 0L) {
						// Retry-After With: Retry-After: HTTP-date
						serverDelayMilliseconds = retryAfterDate
								- System.currentTimeMillis();
					}
				}

				break;
			default:
				cleanup();
				break;
			}
		}

		/**
		 * Returns the delay after a retry.
		 */
		@CheckResult
		private long getRetryDelayMilliseconds() {
			final long result;

			if (serverDelayMilliseconds >= 0L) {
				result = serverDelayMilliseconds;
			} else {
				// Backoff is 100 ms × 2^numTries, capped at 600000 ms. After try 1 it is 200 ms,
				// after try 5 it is 3200 ms, and from try 13 the cap applies (819200 > 600000).
				// The product is taken as a double, so it cannot overflow past the cap.
				result = Math.min(maxRetryDelayMilliseconds, (long) (Math.pow(2.0, numTries) * 100L));
			}

			return result;
		}

		/**
		 * Returns the delay to perform before the next request attempt.
		 */
		@CheckResult
		long getDelayMilliseconds() {
			final long result;

			if (isDone()) {
				// A finished request still holds the single thread for 60 s, so finished requests
				// complete at most one per minute.
				result = rateLimitDelayMilliseconds;
			} else {
				result = getRetryDelayMilliseconds();
			}

			return result;
		}

		/**
		 * Pauses the current thread for a period equal to one computed from the
		 * properties of this request.
		 */
		void delay() {
			long delayRemainingMs;
			final long delayMs;
			final long delayEnd;

			delayMs = getDelayMilliseconds();
			delayEnd = System.currentTimeMillis() + delayMs;
			delayRemainingMs = delayMs;

			do {
				try {
					Thread.sleep(delayRemainingMs);
				} catch (InterruptedException ex) {
					if (scheduler.isShutdown()) {
						break;
					}
				}

				// Remaining time is measured against the fixed end, so an interrupt outside
				// shutdown only resumes the rest of the wait.
				delayRemainingMs = delayEnd - System.currentTimeMillis();
			} while (delayRemainingMs > 0L);
		}

		/**
		 * Cleans up the receiver. After calling this method, the receiver is
		 * done.
		 */
		final void cleanup() {
			isDone = true;
		}

		/**
		 * Returns a value indicating whether there is a response to the request
		 * or there ever will be.
		 */
		@CheckResult
		boolean isDone() {
			return isDone;
		}

		/**
		 * Handles parameter HTTP-level success response information.
		 */
		final void handleSuccessResponse(final HttpURLConnection connection)
				throws IOException {
			InputStream is = connection.getInputStream();
			JSONTokener responseTokener = readResponseJson(is);

			try {
				handleSuccessResponse(responseTokener);
			} catch (JSONException ex) {
				throw new IOException(ex);
			}

			// The request is marked done only after the body parses. A parse failure surfaces in
			// send as an IOException, which marks it done there.
			cleanup();
		}

		/**
		 * Reads the response into a JSON tokener.
		 */
		@CheckResult
		final JSONTokener readResponseJson(InputStream is) throws IOException {
			final BufferedReader reader;
			final StringBuilder responseBuilder = new StringBuilder();
			String line;

			reader = new BufferedReader(new InputStreamReader(is,
					StandardCharsets.UTF_8));

			// readLine strips line endings, and each line is closed with '\n', which the tokener
			// treats as whitespace.
			while ((line = reader.readLine()) != null) {
				responseBuilder.append(line).append('\n');
			}

			return new JSONTokener(responseBuilder.toString());
		}

		/**
		 * Handles parameter HTTP-level success response information.
		 */
		final void handleSuccessResponse(final JSONTokener responseTokener)
				throws JSONException {
			@SuppressWarnings("unused")
			JSONObject responseJson = (JSONObject) responseTokener.nextValue();

			// There is nothing to handle
		}
	}
}
