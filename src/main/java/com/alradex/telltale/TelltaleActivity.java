/*
 * Gives native engine code static entry points that forward to abstract methods of the current
 * activity, so each platform subclass supplies billing, achievements, sign-in, social login, video
 * recording and TV detection. onCreate records the instance in mTelltaleSingleton, and onDestroy
 * clears it only if it still points at itself, so a newer activity created before the old one is
 * destroyed stays registered. Each @Keep entry point dereferences the singleton without a check,
 * so the engine may call them only while an activity exists. The native methods carry results the
 * other way, into the engine.
 */
package com.alradex.telltale;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Keep;

import org.libsdl.app.SDLActivity;

/**
 * The engine's activity. The engine calls the static entry points below, which hand on to the
 * running activity's platform-specific implementation.
 */
public abstract class TelltaleActivity extends SDLActivity {

    static TelltaleActivity mTelltaleSingleton;

    /**
     * The intent that brought the activity up, until the next onResume has seen it.
     */
    protected Intent newIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTelltaleSingleton = this;
        // Subclasses that need the launching intent must read it in their onResume before calling
        // super.onResume(), which nulls it.
        newIntent = getIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Android calls onResume after onNewIntent, so this intent is likewise cleared once that
        // resume runs.
        newIntent = intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        newIntent = null;
    }

    @Override
    protected void onDestroy() {
        if (mTelltaleSingleton == this) {
            mTelltaleSingleton = null;
        }
        super.onDestroy();
    }

    static String getMachineID(Context context) {
        // Returns the device's ANDROID_ID from secure settings, or null when that setting is
        // absent.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reports a purchase's outcome to the engine, keyed by purchase ID, with a success flag and a
     * message.
     */
    static native void nativeOnPurchaseComplete(String purchaseID, boolean success, String message);

    protected abstract String getPurchaseProviderInternal();

    protected abstract boolean isDataAvailableInternal();

    public abstract void updatePurchasesInternal(String[] skus);

    public abstract void onPurchaseInternal(String purchaseID);

    protected abstract void openAchievementUIInternal();

    protected abstract void onUnlockAchievementInternal(String achievementID);

    protected abstract String getFacebookAcessTokenInternal(String permission);

    protected abstract boolean isFacebookLoginActiveInternal();

    protected abstract boolean doFacebookLoginInternal(String permission);

    protected abstract void startVideoRecordingInternal();

    protected abstract boolean isSignedInInternal();

    protected abstract boolean isTVInternal();

    protected abstract void onPurchaseVerificationResult(String purchaseId, String transactionId,
                                                         String productId, boolean success);

    @Keep
    static String getPurchaseProvider() {
        return mTelltaleSingleton.getPurchaseProviderInternal();
    }

    @Keep
    static boolean isDataAvailable() {
        return mTelltaleSingleton.isDataAvailableInternal();
    }

    @Keep
    static void updatePurchases(String[] skus) {
        mTelltaleSingleton.updatePurchasesInternal(skus);
    }

    @Keep
    static void onPurchase(String purchaseID) {
        mTelltaleSingleton.onPurchaseInternal(purchaseID);
    }

    @Keep
    static void openAchievementUI() {
        mTelltaleSingleton.openAchievementUIInternal();
    }

    @Keep
    static void onUnlockAchievement(String achievementID) {
        mTelltaleSingleton.onUnlockAchievementInternal(achievementID);
    }

    @Keep
    static String getFacebookAcessToken(String permission) {
        return mTelltaleSingleton.getFacebookAcessTokenInternal(permission);
    }

    @Keep
    static boolean isFacebookLoginActive() {
        return mTelltaleSingleton.isFacebookLoginActiveInternal();
    }

    @Keep
    static boolean doFacebookLogin(String permission) {
        return mTelltaleSingleton.doFacebookLoginInternal(permission);
    }

    @Keep
    static void startVideoRecording() {
        mTelltaleSingleton.startVideoRecordingInternal();
    }

    @Keep
    static boolean isSignedIn() {
        return mTelltaleSingleton.isSignedInInternal();
    }

    @Keep
    static boolean isTV() {
        return mTelltaleSingleton.isTVInternal();
    }
}
