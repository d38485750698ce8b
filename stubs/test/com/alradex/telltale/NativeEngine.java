// Stand-in for the native game engine: the Robolectric shadows below (listed in
// robolectric.properties) run in place of the Java layer's native methods and record each call
// here with its arguments, so that a run can read what reached the engine.
package com.alradex.telltale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeEngine {
    private static final List<List<Object>> calls = new ArrayList<List<Object>>();

    static synchronized void record(String method, Object... args) {
        List<Object> call = new ArrayList<Object>();
        call.add(method);
        call.addAll(Arrays.asList(args));
        calls.add(call);
    }

    /** The arguments of each recorded call of the method, in order. */
    public static synchronized List<List<Object>> calls(String method) {
        List<List<Object>> result = new ArrayList<List<Object>>();
        for (List<Object> call : calls) {
            if (call.get(0).equals(method)) {
                result.add(call.subList(1, call.size()));
            }
        }
        return result;
    }

    public static synchronized void clear() {
        calls.clear();
    }

    @Implements(TelltaleActivity.class)
    public static class ShadowTelltaleActivity extends ShadowActivity {
        @Implementation
        protected static void nativeOnPurchaseComplete(String purchaseID, boolean success, String message) {
            record("nativeOnPurchaseComplete", purchaseID, success, message);
        }
    }

    @Implements(GoogleActivity.class)
    public static class ShadowGoogleActivity extends ShadowTelltaleActivity {
        /**
         * Empty body: the call neither records anything nor reaches the engine.
         */
        @Implementation
        protected static void cacheJniMetadata() {
        }

        @Implementation
        protected static void verifyPurchaseAsync(String purchaseID, String purchaseJson) {
            record("verifyPurchaseAsync", purchaseID, purchaseJson);
        }
    }

    @Implements(SkuInfo.class)
    public static class ShadowSkuInfo {
        @Implementation
        protected static void setProductState(String sku, boolean available, boolean owned) {
            record("setProductState", sku, available, owned);
        }

        @Implementation
        protected static void setProductPurchased(String sku, boolean purchased) {
            record("setProductPurchased", sku, purchased);
        }
    }

    @Implements(TelltaleFirebaseInstanceIDService.class)
    public static class ShadowTelltaleFirebaseInstanceIDService extends ShadowService {
        @Implementation
        protected static void nativeRegisterFirebaseInstance(String id) {
            record("nativeRegisterFirebaseInstance", id);
        }
    }
}
