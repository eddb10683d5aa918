/*
 * Connects the app to the store's billing service and runs its requests. startSetup binds the
 * service; once connected, it stores the service and records whether in-app billing and
 * subscriptions are supported, and the other methods rely on both. queryInventoryAsync and
 * consumeAsync run their blocking service calls on a new thread each and post the result to the UI
 * thread through uiHandler. launchPurchaseFlow saves the pending purchase in static fields, and
 * the static onActivityResult reads and clears them when the purchase screen returns. dispose
 * unbinds the service and drops it.
 */
package com.e1c.mobile;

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

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The in-app billing helper: it binds the store's billing service (billing API version 3) and
 * runs its requests. Listeners are called on the UI thread.
 */
public class IabHelper {

	// Response codes of the store, and the helper's own error codes
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * These negative codes are produced by the helper itself, not returned by the store.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final int IABHELPER_MISSING_TOKEN = -1007;
	static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

	static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Sent as the first argument of every service call.
	 */
	private static final int API_VERSION = 3;

	public interface OnSetupFinishedListener {
		void onSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, IabInventory inventory);
	}

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(IabResult result, String productId, IabInventory.PurchaseInfo purchase);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<IabInventory.PurchaseInfo> purchases, List<IabResult> results);
	}

	// The purchase flow waiting for its activity result (the result arrives at the static onActivityResult)
	private static int purchaseRequestCode;
	/**
	 * Static because the purchase result arrives at a static method. Only one flow can be pending:
	 * each successful launch overwrites the previous flow's values.
	 */
	private static String purchaseSku;
	private static String purchaseItemType;
	private static OnPurchaseFinishedListener purchaseListener;

	private final Context context;
	/**
	 * Bound to the main looper, so results computed on worker threads reach listeners on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService service;
	private ServiceConnection connection;
	private boolean subscriptionsSupported;

	/**
	 * Keeps the application context, which the service binding and every package-name lookup use.
	 */
	public IabHelper(App activity) {
		context = activity.getApplicationContext();
	}

	/**
	 * Binds the store's billing service; returns whether the bind started. The listener is called
	 * later, on the UI thread, once the service is connected and billing support is checked.
	 */
	public boolean startSetup(final OnSetupFinishedListener listener) {
		// The system calls this connection on the main thread, so the two support checks below are
		// blocking binder calls made there. If the system connects again later, the setup listener
		// is called again.
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				String packageName = context.getPackageName();
				try {
					int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					// If in-app billing is unsupported, setup reports the store's code and stops,
					// leaving subscriptionsSupported unchanged.
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// A failed subscription check is not a setup error. It only leaves the flag
					// false, and with it false queryInventoryAsync skips subscriptions and
					// launchPurchaseFlow rejects them.
					subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
				} catch (RemoteException e) {
					listener.onSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the store's package means it can bind only that app's billing
		// service.
		intent.setPackage("com.android.vending");
		return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		if (connection != null) {
			// Clearing connection makes a second dispose skip unbindService, which throws for a
			// connection that is not bound.
			context.unbindService(connection);
			connection = null;
		}
		service = null;
	}

	/**
	 * Reads the owned purchases and, with querySkuDetails, the details of the given SKUs and of the
	 * owned ones, on a worker thread. The listener always gets an inventory, filled as far as the
	 * store answered.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Created outside the try, so the listener gets whatever was gathered before a
				// failure or an exception.
				final IabInventory inventory = new IabInventory();
				IabResult result;
				try {
					// Each step runs only if every earlier one returned OK, and the first failing
					// code becomes the result. For example, if in-app purchases return 0 but
					// in-app details return 6, subscriptions are skipped and the listener gets 6.
					// Purchases must be read before details, because querySkuDetails starts from
					// the owned SKUs.
					int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
					}
					if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
						response = queryPurchases(inventory, ITEM_TYPE_SUBS);
						if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
							response = querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSubsSkus);
						}
					}
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(IabInventory inventory, String itemType) throws RemoteException, JSONException {
		String continuationToken = null;
		// Pages through the owned items. Each page adds its purchases, and a null or empty
		// continuation token ends the loop. If a later page fails, purchases from earlier pages
		// stay in the inventory.
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Pairs the two lists by index: the signature at position i belongs to the purchase
			// data at position i.
			for (int i = 0; i < purchaseData.size(); i++) {
				inventory.addPurchase(new IabInventory.PurchaseInfo(itemType, purchaseData.get(i), signatures.get(i)));
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null && continuationToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(IabInventory inventory, String itemType, List<String> moreSkus) throws RemoteException, JSONException {
		// Starts from the owned SKUs of this type and appends the extra ones, skipping duplicates.
		// For example, owned [a] plus extras [a, b] gives [a, b].
		ArrayList<String> skuList = new ArrayList<String>(inventory.getSkusByType(itemType));
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}
		// With no SKUs to ask about, the service is not called and the step counts as successful.
		if (skuList.isEmpty()) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
		int response = getResponseCode(details);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		// Any JSONException raised while parsing a details entry propagates to
		// queryInventoryAsync, which reports IABHELPER_BAD_RESPONSE.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			inventory.addSkuDetails(new IabInventory.SkuDetails(itemType, json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Asks the store for the purchase screen of a SKU and starts it for result; the outcome reaches
	 * the listener through the static onActivityResult.
	 */
	public void launchPurchaseFlow(App activity, String sku, String itemType, int requestCode,
			OnPurchaseFinishedListener listener, String developerPayload) {
		// Subscription purchases are refused before the service is contacted when setup found no
		// subscription support.
		if (itemType.equals(ITEM_TYPE_SUBS) && !subscriptionsSupported) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), sku, null);
			return;
		}
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, developerPayload);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"), sku, null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The pending values are stored only after a valid buy intent, just before the screen
			// starts. The request code here is what onActivityResult matches against.
			purchaseRequestCode = requestCode;
			purchaseSku = sku;
			purchaseItemType = itemType;
			purchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Clears the pending listener, so that no later activity result is matched to this
			// failed flow.
			purchaseListener = null;
			listener.onPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), sku, null);
		} catch (RemoteException e) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), sku, null);
		}
	}

	/**
	 * The store's purchase screen has returned: hands the purchase (or the failure) to the pending
	 * flow's listener. Returns whether the result belonged to a pending purchase flow.
	 */
	static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reads the listener into a local and clears the field before calling it, so each flow's
		// listener is called at most once.
		OnPurchaseFinishedListener listener = purchaseListener;
		// Returns false for results of other requests, so the caller can route them elsewhere.
		if (listener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		purchaseListener = null;
		if (data == null) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), purchaseSku, null);
			return true;
		}
		// Null extras give IABHELPER_BAD_RESPONSE; extras without RESPONSE_CODE count as OK.
		int response = getResponseCode(data.getExtras());
		// Decision order: RESULT_OK with code 0 parses the purchase; RESULT_OK with any other code
		// reports that code, so code 7 gives IabResult(7, ...); RESULT_CANCELED gives
		// IABHELPER_USER_CANCELLED; any other result code gives
		// IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			IabInventory.PurchaseInfo purchase = null;
			try {
				// Missing data, a missing signature, and JSON that fails to parse all leave
				// purchase null, which is reported as a bad response.
				if (purchaseData != null && signature != null) {
					purchase = new IabInventory.PurchaseInfo(purchaseItemType, purchaseData, signature);
				}
			} catch (JSONException e) {
			}
			if (purchase != null) {
				listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchaseSku, purchase);
			} else {
				listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), purchaseSku, null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onPurchaseFinished(new IabResult(response, "Problem purchasing item."), purchaseSku, null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), purchaseSku, null);
		} else {
			listener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), purchaseSku, null);
		}
		return true;
	}

	/**
	 * Consumes the purchases by their tokens on a worker thread; the results are in the order of
	 * the purchases. The item type is not checked (the caller passes none).
	 */
	public void consumeAsync(final List<IabInventory.PurchaseInfo> purchases, final OnConsumeMultiFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Every purchase adds exactly one result, so results line up index by index with
				// purchases. A failure on one purchase does not stop the rest.
				for (IabInventory.PurchaseInfo purchase : purchases) {
					String token = purchase.getToken();
					// A purchase with no token gets an error result without any service call.
					if (token == null || token.equals("")) {
						results.add(new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku()));
						continue;
					}
					try {
						int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
						results.add(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku()));
					} catch (RemoteException e) {
						results.add(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase));
					}
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	/** The store's response code in a bundle; a missing code means OK, a missing bundle a bad response. */
	private static int getResponseCode(Bundle bundle) {
		if (bundle == null) {
			return IABHELPER_BAD_RESPONSE;
		}
		// Read as a plain Object and checked as a Number, so any numeric type converts through
		// intValue. A value of another type, such as the string "0", counts as a bad response.
		Object code = bundle.get("RESPONSE_CODE");
		if (code instanceof Number) {
			return ((Number) code).intValue();
		}
		return code == null ? BILLING_RESPONSE_RESULT_OK : IABHELPER_BAD_RESPONSE;
	}
}
