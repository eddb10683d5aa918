/*
 * Stand-in for the store's billing service (in-app billing API version 3), which these machines
 * lack. It is bound through Robolectric where the billing helper binds (the store's BIND intent)
 * and answers as the store does: billing is supported; SKU details come from the catalogue that a
 * test or a run gives with offer(); nothing is owned; a purchase flow ends cancelled, unpaid.
 * Only a test's own call to payNextPurchase() makes the next flow end paid; that purchase is then
 * owned (signed with the store's key) until it is consumed. The store runs in its own process, so
 * the app reaches it through the interface's proxy; its purchase screen is a receiver that the
 * buy intent starts and that answers the activity's result.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IInterface;

import com.android.vending.billing.IInAppBillingService;
import com.e1c.mobile.App;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class BillingStore extends IInAppBillingService.Stub {

    private static final String PACKAGE = "com.android.vending";
    private static final String PURCHASE_ACTION = "engine.BillingStore.PURCHASE";

    // response codes of billing API version 3
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    /** sku -> SKU details (without the app name the store adds to titles) */
    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    /** sku -> purchase data, with "type" kept beside it */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private static boolean payNext;
    private static KeyPair storeKey;

    /** Empties the catalogue and the purchases and installs the store in this process's Android. */
    static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        payNext = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE),
                new ComponentName(PACKAGE, BillingStore.class.getName()), new BillingStore());
        app.registerReceiver(new PurchaseScreen(), new IntentFilter(PURCHASE_ACTION));
    }

    /** Puts a product ("inapp") or subscription ("subs") into the store's catalogue. */
    public static synchronized void offer(String sku, String type, String title, String description,
            long priceMicros, String currencyCode) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type)
                .put("price", String.format(Locale.US, "%.2f %s", priceMicros / 1e6, currencyCode))
                .put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode)
                .put("title", title).put("description", description));
    }

    /** A test's own call: the user pays in the next purchase flow (else it ends cancelled). */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /** The store is another process: no local interface, every call goes through a transaction. */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && (type.equals("inapp") || type.equals("subs")) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        Context app = RuntimeEnvironment.getApplication();
        String appName = app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString();
        ArrayList<String> details = new ArrayList<String>();
        synchronized (BillingStore.class) {
            for (String sku : skus) {
                JSONObject product = catalogue.get(sku);
                if (product != null && product.optString("type").equals(type)) {
                    try {
                        details.add(new JSONObject(product.toString())
                                .put("title", product.optString("title") + " (" + appName + ")").toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        synchronized (BillingStore.class) {
            JSONObject product = catalogue.get(sku);
            if (product == null || !product.optString("type").equals(type)) {
                answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
                return answer;
            }
            if (owned.containsKey(sku)) {
                answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent screen = new Intent(PURCHASE_ACTION).setPackage(app.getPackageName())
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type)
                .putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getBroadcast(app, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (BillingStore.class) {
            for (JSONObject purchase : owned.values()) {
                if (purchase.optString("type").equals(type)) {
                    String json = purchaseData(purchase);
                    skus.add(purchase.optString("productId"));
                    data.add(json);
                    signatures.add(sign(json));
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (BillingStore.class) {
            for (JSONObject purchase : owned.values()) {
                if (purchase.optString("purchaseToken").equals(purchaseToken) && purchase.optString("type").equals("inapp")) {
                    owned.remove(purchase.optString("productId"));
                    return OK;
                }
            }
        }
        return ITEM_NOT_OWNED;
    }

    /** The purchase data as the store hands it out: the purchase without the kept "type". */
    private static String purchaseData(JSONObject purchase) {
        JSONObject data;
        try {
            data = new JSONObject(purchase.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        data.remove("type");
        return data.toString();
    }

    private static synchronized String sign(String data) {
        try {
            // The key is made once per process. The store signs with the key whose public half the
            // app is given, so these signatures verify only against this pair's public key, not
            // against the app's own.
            if (storeKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                storeKey = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(storeKey.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The store's purchase screen, started by the buy intent: the user leaves it (cancelled) unless
     * a test called payNextPurchase(); the outcome goes back as the activity's result.
     */
    static class PurchaseScreen extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity;
            try {
                Field current = App.class.getDeclaredField("sActivity");
                current.setAccessible(true);
                activity = (Activity) current.get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            Intent result = new Intent();
            int resultCode = Activity.RESULT_CANCELED;
            synchronized (BillingStore.class) {
                if (payNext) {
                    payNext = false;
                    try {
                        JSONObject purchase = new JSONObject().put("orderId", UUID.randomUUID().toString())
                                .put("packageName", intent.getStringExtra("packageName"))
                                .put("productId", intent.getStringExtra("sku"))
                                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                                .put("developerPayload", intent.getStringExtra("developerPayload"))
                                .put("purchaseToken", UUID.randomUUID().toString())
                                .put("type", intent.getStringExtra("type"));
                        owned.put(intent.getStringExtra("sku"), purchase);
                        String json = purchaseData(purchase);
                        result.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    result.putExtra("RESPONSE_CODE", OK);
                    resultCode = Activity.RESULT_OK;
                } else {
                    result.putExtra("RESPONSE_CODE", USER_CANCELED);
                }
            }
            shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, result);
        }
    }
}
