/*
 * Relays the Firebase instance ID token to native code whenever Firebase refreshes it, and returns
 * the token so other callers can fetch and register it on demand.
 */
package com.alradex.telltale;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.libsdl.app.SDLActivity;

/**
 * The Firebase Instance ID Service required to deliver push notifications to the
 * application.
 *
 */
public class TelltaleFirebaseInstanceIDService extends FirebaseInstanceIdService {
	static {
		// Loaded first so the native registration method below is bound before any call reaches
		// it.
		SDLActivity.loadNativeLibraries();
	}

	private static final String TAG = "Telltale";

	@Override
	public void onTokenRefresh() {
		acquireToken();
	}

	static String acquireToken() {
		String id = FirebaseInstanceId.getInstance().getToken();

		// A null token is returned as-is and never passed to native code.
		if (id != null) {
			Log.i(TAG, "Firebase InstanceID token acquired");

			nativeRegisterFirebaseInstance(id);
		}

		return id;
	}

	static native void nativeRegisterFirebaseInstance(final String id);
}
