// Stand-in for Firebase's RemoteMessage (not served with the instance ID service): made from the
// extras that a push delivers; "from", "google.*" and "gcm.notification.*" keys are the message's
// own fields, every other key is data.
package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage implements Parcelable {
    /**
     * Holds only title and body, while Firebase's RemoteMessage.Notification also exposes fields
     * such as icon, tag and click action.
     */
    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public String getMessageId() {
        return mBundle.getString("google.message_id");
    }

    public long getSentTime() {
        return mBundle.getLong("google.sent_time");
    }

    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<String, String>();
        for (String key : mBundle.keySet()) {
            if (!key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, mBundle.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        final String title = mBundle.getString("gcm.notification.title");
        final String body = mBundle.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(mBundle);
    }

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel in) {
            return new RemoteMessage(in.readBundle(RemoteMessage.class.getClassLoader()));
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };
}
