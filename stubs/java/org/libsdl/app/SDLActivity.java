// Stand-in for SDL's org.libsdl.app.SDLActivity (not served by any registry): only the members
// that this app calls. The real activity loads the native engine and runs it on its own thread.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class SDLActivity extends Activity {
    private static SDLActivity mSingleton;

    /** The engine's libraries are not loaded here; its native methods are shadowed in the tests. */
    public static void loadNativeLibraries() {
    }

    /** The current activity. */
    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
    }
}
