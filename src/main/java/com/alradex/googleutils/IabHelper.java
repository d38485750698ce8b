/*
 * Puts the Play Store billing service behind callback listeners. startSetup binds the service, and
 * when it connects it asks isBillingSupported and sets mSetupDone, which launchPurchaseFlow checks
 * before it asks for a buy intent. queryInventoryAsync reads owned purchases and then, optionally,
 * SKU details on a worker thread, and posts the result back through mMainHandler.
 * launchPurchaseFlow stores the request code and listener that handleActivityResult later matches
 * and clears, so one purchase flow is tracked at a time. dispose sets mDisposed, which stops a
 * late connection callback and pending inventory results from reaching listeners.
 */
package com.alradex.googleutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing helper over the Play Store's billing service (in-app billing v3). Set it up
 * with startSetup, then query the inventory and launch purchases; pass the purchase's activity
 * result to handleActivityResult, and dispose of the helper when done.
 */
public class IabHelper {
    /**
     * Billing service response codes; IabResult.isSuccess treats only 0 as success, and every
     * other code here or below counts as a failure.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    // The helper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    /**
     * launchPurchaseFlow reports this whenever mSetupDone is false: before setup succeeded, after
     * a disconnect, or after dispose.
     */
    public static final int IABHELPER_NOT_SET_UP = -1008;

    /**
     * Every service call passes version 3 and the item type "inapp", so setup, queries and
     * purchases all cover only that item type.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * setPackage makes the bind intent explicit, which bindService requires on Android 5.0 and
     * later.
     */
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";

    // Keys of the billing service's bundles and of the purchase result's extras
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String DETAILS_LIST = "DETAILS_LIST";
    static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so inventory results built on the worker thread reach listeners on
     * the main thread, whatever thread called queryInventoryAsync.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * True only after the connected service answered OK to isBillingSupported; cleared on
     * disconnect and by dispose.
     */
    private boolean mSetupDone = false;
    /**
     * Never cleared once set; it gates the connection callback and inventory delivery.
     */
    private boolean mDisposed = false;
    /**
     * Set in onServiceConnected and nulled on disconnect or dispose; queryPurchases and
     * querySkuDetails call it with no null check, so inventory queries need setup to have
     * connected first.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Together with mPurchaseListener, this describes the pending flow; a non-null listener means
     * a flow is outstanding, and a new launch overwrites both, replacing the earlier listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx) {
        // The application context is held so the binding does not keep the caller's activity; bind
        // and unbind both go through this same context, as unbindService requires.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }

    /**
     * Binds the billing service and checks that it supports in-app items; the listener hears the
     * outcome.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Kept in a field so dispose can unbind this same connection object.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // If dispose ran before the connection arrived, nothing is stored and the listener
                // is not called.
                if (mDisposed) return;
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    int response = mService.isBillingSupported(API_VERSION,
                            mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // For example, a response of 3 leaves mSetupDone false, and the listener gets
                    // code 3 with the unsupported message, so isFailure is true.
                    mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, mSetupDone ? "Setup successful."
                            : "In-app billing is not supported for in-app items.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while setting up in-app billing: " + e);
                }
                // Android calls onServiceConnected on the main thread, so the setup listener runs
                // there.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Setup is not redone here; after a disconnect, launchPurchaseFlow reports not set
                // up until startSetup runs again.
                mService = null;
                mSetupDone = false;
            }
        };

        Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        // false means no matching service was bound; the connection is dropped so dispose does not
        // unbind something never bound, and the listener is called before startSetup returns.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Reads the owned purchases and, when asked, the details of the given SKUs on a worker thread;
     * the listener hears the outcome on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Each call starts its own thread; nothing serializes overlapping queries.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both queries fill this one inventory, and it is delivered even on failure; if
                // owned items are read but the details query fails, the listener gets the details
                // error code with an inventory holding only purchases.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inventory);
                    // Details are asked for only when the owned items were read successfully.
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(inventory, moreSkus);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while refreshing inventory: " + e);
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE,
                            "Bad response while refreshing inventory: " + e);
                }

                // Copied to a final local because the anonymous Runnable can capture only
                // effectively final variables.
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A dispose between the query and this delivery drops the result.
                        if (!mDisposed) {
                            listener.onQueryInventoryFinished(finalResult, inventory);
                        }
                    }
                });
            }
        }, "IabHelper inventory").start();
    }

    private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        // A null continuation token asks for the owned list from its start.
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(),
                ITEM_TYPE_INAPP, null);
        // Bundle.getInt returns 0 when the key is absent, so a missing code reads as OK.
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error querying owned items.");
        }

        List<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
        List<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
        // The two lists are parallel, entry i of each describing one purchase; entries are keyed
        // by SKU, so a later duplicate SKU replaces an earlier one, and malformed purchase JSON
        // throws up to queryInventoryAsync as a bad response.
        for (int i = 0; i < data.size(); i++) {
            Purchase purchase = new Purchase(data.get(i), signatures.get(i));
            inventory.mPurchaseMap.put(purchase.getSku(), purchase);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Owned items read.");
    }

    private IabResult querySkuDetails(Inventory inventory, List<String> skus)
            throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // putStringArrayList takes an ArrayList, hence the copy; moreSkus must be non-null
        // whenever details are asked for.
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(),
                ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error querying SKU details.");
        }

        // Only SKUs the service returns appear here, so getSkuDetails gives null for any others.
        for (String json : details.getStringArrayList(DETAILS_LIST)) {
            SkuDetails skuDetails = new SkuDetails(json);
            inventory.mSkuMap.put(skuDetails.mSku, skuDetails);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Starts the billing service's buy flow for the SKU; its activity result, passed to
     * handleActivityResult, finishes it. A flow that can't start is finished at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Every way the flow can fail to start ends at the single listener call below; only a
        // successful launch returns early.
        IabResult failure;
        if (!mSetupDone) {
            failure = new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
        } else {
            try {
                Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                        ITEM_TYPE_INAPP, extraData);
                int response = buy.getInt(RESPONSE_CODE);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buy.getParcelable(BUY_INTENT);
                    // Stored before the launch so handleActivityResult can recognize the result
                    // that arrives in act.onActivityResult under this request code.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                    return;
                }
                // A non-OK code from getBuyIntent is passed on unchanged.
                failure = new IabResult(response, "Unable to buy item.");
            } catch (IntentSender.SendIntentException e) {
                // Cleared so a later activity result with the same code is not taken as this
                // failed flow's.
                mPurchaseListener = null;
                failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                failure = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                        "Remote exception while starting purchase flow: " + e);
            }
        }
        // Called on the caller's thread, with a null purchase.
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Finishes the purchase flow with its activity result. Returns false when the result is not
     * the flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another code, or arriving with no flow pending (never launched, already
        // finished, or disposed), are left to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so each flow finishes once, and a flow the listener
        // starts sets its own listener.
        mPurchaseListener = null;

        // Null data counts as an error, but data without a RESPONSE_CODE extra counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        IabResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                purchase = new Purchase(data.getStringExtra(INAPP_PURCHASE_DATA),
                        data.getStringExtra(INAPP_DATA_SIGNATURE));
                result = new IabResult(response, "Purchase successful.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e);
            }
        } else {
            // RESULT_CANCELED with response 0 gives code 6 and "Purchase canceled."; RESULT_OK
            // with response 1 keeps code 1 and gives "Purchase failed."
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK
                    ? BILLING_RESPONSE_RESULT_ERROR : response,
                    resultCode == Activity.RESULT_CANCELED ? "Purchase canceled." : "Purchase failed.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Unbinds the billing service; the helper is not used after this. */
    public void dispose() {
        // Set first, so a connection callback or inventory delivery arriving afterwards is
        // ignored.
        mDisposed = true;
        mSetupDone = false;
        // Unbinds only when startSetup's bind succeeded and the connection has not already been
        // released.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }
}
