/*
 * Connects a game activity to Google Play services through a Games API client for sign-in,
 * achievements and video capture, and through an in-app billing helper for product ownership and
 * purchases. Billing starts on the first updatePurchasesInternal call. That call runs setup and
 * then an inventory query, whose listener records each SKU's availability and ownership in SkuInfo
 * and reports owned products to native code. A purchase is launched by onPurchaseInternal, its
 * result comes back through onActivityResult into the helper and then mPurchaseFinishedListener,
 * and successful purchases are sent to native verification. The games client connects in onStart
 * and disconnects in onStop, and each activity instance tries to resolve a connection failure at
 * most once.
 */
package com.alradex.telltale;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.alradex.gameapp.R;
import com.alradex.googleutils.IabHelper;
import com.alradex.googleutils.IabResult;
import com.alradex.googleutils.Inventory;
import com.alradex.googleutils.Purchase;
import com.alradex.googleutils.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class GoogleActivity extends TelltaleActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Called once from the static initializer, so it runs when the class is loaded and before any
     * instance exists.
     */
    private static native void cacheJniMetadata();

    /**
     * Built in onCreate only when mEnableGoogleApi is true. Every use is guarded either by a null
     * check or by that flag.
     */
    private GoogleApiClient mGoogleApiClient;

    // Are we currently resolving a connection failure?
    private boolean mResolvingError = false;

    /**
     * Cleared by the first handled connection failure and never set back, so every later failure
     * in this instance is only logged.
     */
    private boolean mAutoStartSignInflow = true;

    /**
     * Bundle key that carries mResolvingError across activity recreation, so a resolution already
     * under way is not started a second time.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    /**
     * Used for both the resolution intent and the error dialog. onActivityResult sends this code
     * to the games client instead of the billing helper.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    /**
     * Nothing shown here changes it, so the games client is always built and connected.
     */
    private boolean mEnableGoogleApi = true;

    /**
     * Request code for launchPurchaseFlow. It is not REQUEST_RESOLVE_ERROR, so onActivityResult
     * hands its result to the billing helper.
     */
    static final int RC_REQUEST = 10001;

    /**
     * Created in updatePurchasesInternal and set to null in onDestroy. Each listener checks it
     * first, so callbacks that arrive after disposal do nothing.
     */
    IabHelper mHelper;

    /**
     * SKUs from the first updatePurchasesInternal call. The inventory listener walks only these.
     */
    String[] mSkus;

    /**
     * SKU of the purchase in flight. It names the product when the finished callback has no
     * Purchase, and it is cleared when the matching purchase ends.
     */
    String mCurrentPurchaseSku;

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener()
            {
                @Override
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory)
                {
                    Log.d("Telltale", "Query inventory finished.");
                    // Set before the disposal and failure checks, so isDataAvailableInternal
                    // reports true even after a failed query.
                    isDataReturned=true;

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // Is it a failure?
                    if (result.isFailure()) {
                        complain("Failed to query inventory: " + result);
                        return;
                    }

                    Log.d("Telltale", "Query inventory was successful.");

                    if (mSkus != null) {
                        for (String sku : mSkus) {
                            Purchase purchase = inventory.getPurchase(sku);
                            SkuDetails skuDetails = inventory.getSkuDetails(sku);


                            // A SKU counts as available only when details came back and its
                            // description is not the UNAVAILABLE marker. For example, a SKU with
                            // details but no purchase gives available true and owned false, and
                            // nothing is sent to native code.
                            boolean available = skuDetails != null && !skuDetails.getDescription().equals("UNAVAILABLE");
                            boolean owned = purchase != null && !isPurchaseBlacklisted(purchase);
                            SkuInfo.setProductState(sku, available, owned);
                            if (owned) {
                                // Owned products are reported as complete right away and then
                                // verified again, so a receipt that fails verification can still
                                // be revoked later.
                                nativeOnPurchaseComplete(sku, true, "Purchased");
                                verifyPurchaseAsync(purchase);
                            }
                        }
                    }

                    Log.d("Telltale", "Initial inventory query finished; enabling main UI.");

                }
            };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener()
            {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                {

                    // if we were disposed of in the meantime, quit.
                    if (mHelper == null) return;

                    // When no Purchase object is supplied, the SKU saved by onPurchaseInternal
                    // names the product instead.
                    String sku = (purchase != null ? purchase.getSku() : mCurrentPurchaseSku);
                    boolean success = false;
                    String resultMessage = null;

                    if (result.isSuccess()) {
                        boolean blacklisted = isPurchaseBlacklisted(purchase);
                        // On success the product is marked available, and it is owned unless
                        // blacklisted. Only a purchase that is not blacklisted is reported as
                        // successful and sent for verification.
                        SkuInfo.setProductState(sku, true, !blacklisted);
                        if (blacklisted) {
                            resultMessage = getString(R.string.purchase_verified_illegitimate);
                        } else {
                            success = true;
                            resultMessage = "Purchase Successful";
                            verifyPurchaseAsync(purchase);
                            Log.d("Telltale", "Purchase success: " + result + ", purchase: " + purchase);
                        }
                    } else {
                        Log.e("Telltale", "Purchase failure: " + result + ", purchase: " + purchase);
                        resultMessage = "Error purchasing: " + result;
                    }

                    // Native code hears the outcome on every path, with success false and an error
                    // or rejection message unless the purchase went through.
                    nativeOnPurchaseComplete(sku, success, resultMessage);
                    // Only a result for the in-flight SKU clears it. A mismatch is logged and the
                    // stored SKU is kept.
                    if (mCurrentPurchaseSku != null && mCurrentPurchaseSku.equals(sku)) {
                        mCurrentPurchaseSku = null;
                    }
                    else {
                        Log.d("Telltale", "purchase finish unexpected; finished " + sku + ", expected " + mCurrentPurchaseSku);
                    }
                }
            };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener()
            {
                public void onConsumeFinished(Purchase purchase, IabResult result)
                {

                    Log.d("Telltale", "Consumption finished. Purchase: " + purchase + ", result: " + result);

                    // Consumption only logs and changes no state.
                    if (mHelper == null) return;

                    Log.d("Telltale", "End consumption flow.");
                }
            };

    static {
        cacheJniMetadata();
    }

    @Override
    protected String getPurchaseProviderInternal()
    {
        // Provider name that this subclass reports to the base activity.
        return "Google";
    }

    /**
     * Stays false until the first inventory query returns, whether or not that query succeeded.
     */
    private boolean isDataReturned = false;
    @Override
    protected boolean isDataAvailableInternal()
    {
        return isDataReturned;
    }

    @Override
    public void updatePurchasesInternal(final String[] skus) {
        // Only the first call acts. Later calls, even with different SKUs, leave the helper and
        // mSkus as they are.
        if(mHelper == null) {
            mHelper = new IabHelper(this);
            mSkus = skus;
            mHelper.enableDebugLogging(false);

            Log.d("Telltale", "Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d("Telltale", "Setup finished.");

                    // A failed setup is only logged. mHelper stays set, so this method will not
                    // start setup again.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        complain("Problem setting up: " + result);
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d("Telltale", "Setup successful. Querying.");
                    // Copies the SKUs into a mutable list for the query. The true argument asks
                    // for SKU details as well as purchases.
                    final List<String> skuList = new ArrayList<String>(Arrays.asList(skus));
                    mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);

                }
            });
        }
    }

    @Override
    public void  onPurchaseInternal(String purchaseID)
    {
        // The purchase request is dropped without any callback if billing was never set up or the
        // games client was not built.
        if(mHelper == null || mGoogleApiClient == null) return;

        String payload = "";

        // Stored before launching so the finished listener can name the product even without a
        // Purchase.
        mCurrentPurchaseSku = purchaseID;
        mHelper.launchPurchaseFlow(this, purchaseID, RC_REQUEST,
                mPurchaseFinishedListener, payload);
    }

    @Override
    protected void openAchievementUIInternal() {
        // Needs a connected client. Request code 777 is not REQUEST_RESOLVE_ERROR, so its result
        // goes to the billing helper branch of onActivityResult.
        if(mGoogleApiClient == null || !mGoogleApiClient.isConnected()) return;
        try {
            Intent achievementIntent =
                    Games.Achievements.getAchievementsIntent(mGoogleApiClient);
            if(achievementIntent != null)
                startActivityForResult(achievementIntent, 777);
        }
        catch(Exception e) {
            Log.e("SDL", "Failed to open achievement UI: "+e.getMessage()+"\n\n"+e.getStackTrace());
        }
    }

    @Override
    protected void onUnlockAchievementInternal(String achievementID) {
        // The ID is trimmed first. An unlock made while disconnected is logged and dropped, not
        // queued.
        achievementID = achievementID.trim();
        Log.d("Telltale", "Unlocking achievement: "+achievementID);
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
            Games.Achievements.unlock(mGoogleApiClient, achievementID);
        else
            Log.e("Telltale", "Failed to unlock achievement: "+achievementID);
    }

    @Override
    protected String getFacebookAcessTokenInternal(String permission) {
        // Facebook hooks are fixed values for this provider: an empty token, never logged in, and
        // login always returning false.
        return "";
    }

    @Override
    protected boolean isFacebookLoginActiveInternal() {
        return false;
    }

    @Override
    protected boolean doFacebookLoginInternal(String permission) {
        return false;
    }

    @Override
	protected void startVideoRecordingInternal() {
        // Checks only that the client exists, not that it is connected. Exceptions from building
        // or starting the overlay are logged.
        if (mGoogleApiClient != null) {
            try {
                Intent videoIntent =
                    Games.Videos.getCaptureOverlayIntent(mGoogleApiClient);
                if(videoIntent != null) {
                    startActivityForResult(videoIntent, 777);
                }
            }
            catch(Exception e) {
                Log.e("SDL", "Error starting video: "+e.getMessage()+"\n\n"+e.getStackTrace());
            }
		Log.i("SDL", "Starting video recording");
        }
	}

    @Override
    protected boolean isSignedInInternal() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, so a resolution in progress survives recreation.
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no saved state, as on a fresh launch, no resolution is in progress.
        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        // Prompts the user to install or update Play services if needed. onResume does the same.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        mCurrentPurchaseSku = null;
        if (mEnableGoogleApi) {

            // Built here but not connected until onStart, which runs after onCreate.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                    .build();
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d("Telltale", "Destroying helper.");
        // Disposes of the helper and sets it to null so listeners firing afterwards see null and
        // return.
        if(mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        super.onDestroy();
    }

    @CheckResult
    private boolean didFirebaseMessageOpenApp() {
        // newIntent comes from the base class. This is true only when the activity was opened by
        // the notification-open action of the Firebase messaging service.
        return newIntent != null && TelltaleFirebaseMessagingService.INTENT_ACTION_NOTIFICATION_OPEN.equals(newIntent.getAction());
    }

    @Override
    protected void onResume() {
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        // newIntent is not cleared here, so each resume while it still holds the open action posts
        // the event again.
        if(didFirebaseMessageOpenApp()) {
            Context context = getApplicationContext();
            TelltaleFirebaseMessagingService.httpPostOpenedAppEventAsync(context, newIntent);
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Telltale", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Either way mResolvingError is cleared. On RESULT_OK the client connects unless it is
        // already connecting or connected. Any other result shows the sign-in failure dialog.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            if (mEnableGoogleApi) {
                // If we've resolved the issue, start a new sign-in flow.
                mResolvingError = false;
                if (resultCode == RESULT_OK) {
                    if (!mGoogleApiClient.isConnecting()
                            && !mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    }
                } else {
                    // Show an alert dialog
                    try {
                        BaseGameUtils.showActivityResultError(this, requestCode,
                                resultCode, R.string.signin_failure);
                    } catch (Exception e) {
                        Log.e("SDL", "Error showing error dialog: "+e.getMessage()+"\n\n"+e.getStackTrace());
                    }
                }
            }
        } else if(mHelper != null) {
            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d("Telltale", "onActivityResult handled by IABUtil.");
            }
        }
    }

    static void verifyPurchaseAsync(Purchase purchase) {
        String sku = purchase.getSku();
        String json = purchase.getOriginalJson();
        String sig = purchase.getSignature();
        // Wraps the raw purchase JSON and its signature as quoted strings inside a Google vendor
        // receipt, giving the form
        // {"vendor":"Google","vendordata":{"purchaseSigned":"…","purchaseSignature":"…"}}.
        String receiptData = "{\"vendor\":\"Google\",\"vendordata\":" +
                "{\"purchaseSigned\":" + JSONObject.quote(json) + "," +
                "\"purchaseSignature\":" + JSONObject.quote(sig) + "}}";

        verifyPurchaseAsync(sku, receiptData);
    }

    /**
     * Native overload that takes the SKU and the receipt JSON built above.
     */
    static native void verifyPurchaseAsync(String purchaseID, String purchaseJson);

    @Keep
    @Override
    protected void  onPurchaseVerificationResult(String purchaseId, String transactionId, String productId, boolean success)
    {
        // Only a failure acts on ownership: it revokes the product and reports the rejection. A
        // success changes nothing, because ownership was already set when the purchase finished.
        if(!success) {
            String message = getString(R.string.purchase_verified_illegitimate);

            // if the purchase is not legit, take it away from the user...
            SkuInfo.setProductPurchased(productId, false);

            // ...and tell them what happened.
            nativeOnPurchaseComplete(productId, false, message);
        }
    }

    private void addPurchaseToBlacklist(Purchase purchase) {
        //TODO: blacklist accounts...
    }

    private boolean isPurchaseBlacklisted(Purchase purchase) {
        //TODO: blacklist accounts...
        return false;
    }

    void complain(String message) {
        // Only logs, so setup and inventory failures are never shown to the user.
        Log.e("Telltale", "**** Telltale Error: " + message);
    }

    void alert(String message) {
        // Builds a single-button dialog whose button only closes it.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d("Telltale", "Showing alert dialog: " + message);
        bld.create().show();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d("Telltale", "onConnected() called. Sign in successful!");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (mEnableGoogleApi) {
            Log.d("Telltale", "onConnectionSuspended() called. Trying to reconnect.");
            // Reconnects at once on suspension, with no delay or retry limit.
            mGoogleApiClient.connect();
        }

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.d("Telltale", "onConnectionFailed() called, result: " + result);
        // Once mAutoStartSignInflow is false, every later failure just returns after logging.
        if (mResolvingError || !mAutoStartSignInflow) {
            // Already attempting to resolve an error.
            return;
        }
        mAutoStartSignInflow=false;
        // Both flags are set before the resolution starts, so a failure callback that arrives
        // during it returns early.
        mResolvingError = true;
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                Log.w("Telltale", "onConnectionFailed: " + e);
                // If the resolution intent cannot be sent, the client tries to connect once more.
                // mAutoStartSignInflow stays false, so a second failure is not resolved.
                mGoogleApiClient.connect();
                mResolvingError = false;
            }
        } else {
            // Show dialog using GoogleApiAvailability.getErrorDialog()
            showErrorDialog(result.getErrorCode());
        }


    }

    @Override
    public void onStart() {
        Log.d("Telltale", "onStart()");
        super.onStart();
        if(mEnableGoogleApi) {
            // Connects on every start. Failures go to onConnectionFailed and success goes to
            // onConnected.
            mGoogleApiClient.connect();
        }

    }

    @Override
    public void onStop() {
        Log.d("Telltale", "onStop()");
        super.onStop();
        // Disconnects only a connected client. A client that is still connecting is left alone.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }
    @SuppressLint("InlinedApi")
    @Override
    protected boolean isTVInternal() {
        boolean isTV = false;

        // Below HONEYCOMB_MR2 the check is skipped and the device is reported as not a TV.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            UiModeManager uiModeManager = (UiModeManager) getContext().getSystemService(UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                isTV = true;
            }
        }

        return isTV;
    }

    private static String firebaseInstanceIDToken = null;
    @CheckResult
    @Keep
    private static String getNotificationAddress() {
        // The first non-null token is cached for the life of the process. A null result leaves the
        // cache empty, so the next call asks again.
        if(firebaseInstanceIDToken == null) {
            firebaseInstanceIDToken = TelltaleFirebaseInstanceIDService.acquireToken();
        }

        return firebaseInstanceIDToken;
    }

    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // The error code travels in the fragment arguments so the dialog can be rebuilt after the
        // fragment is recreated.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "errordialog");
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    private void onDialogDismissed() {
        // Dismissing the error dialog ends the resolution state. mAutoStartSignInflow stays false,
        // so no new resolution follows.
        mResolvingError = false;
    }
    private static final String DIALOG_ERROR = "dialog_error";
    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * A public no-argument constructor lets the framework recreate the fragment.
         */
        public ErrorDialogFragment() {
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // The dialog's own resolution uses REQUEST_RESOLVE_ERROR, so its result returns to the
            // resolution branch of onActivityResult.
            return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode,
                    REQUEST_RESOLVE_ERROR);
        }
        /**
         * The cast requires the host to be a GoogleActivity.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((GoogleActivity) getActivity()).onDialogDismissed();
        }
    }
}
