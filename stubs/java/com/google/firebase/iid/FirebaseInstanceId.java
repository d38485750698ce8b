// Stand-in for Firebase's FirebaseInstanceId (no served version has FirebaseInstanceIdService):
// the token is made for this install once and kept.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
    private String mToken;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        return mToken;
    }
}
