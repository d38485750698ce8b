// Stand-in for Play Games' Games (play-services-games is not served, and a sign-in service is not
// rebuilt): unlocks are recorded, and the screens are intents that the activity starts.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class Games {
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final class Achievements {
        public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
        /** The ids unlocked, in order. */
        public static final List<String> unlocked = new ArrayList<String>();

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(ACTION_SHOW);
        }

        public static void unlock(GoogleApiClient client, String id) {
            unlocked.add(id);
        }
    }

    public static final class Videos {
        public static final String ACTION_CAPTURE_OVERLAY = "com.google.android.gms.games.SHOW_CAPTURE_OVERLAY";

        public static Intent getCaptureOverlayIntent(GoogleApiClient client) {
            return new Intent(ACTION_CAPTURE_OVERLAY);
        }
    }
}
