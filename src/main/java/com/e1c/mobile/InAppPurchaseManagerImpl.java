/*
 * Connects native code to in-app billing through IabHelper. It checks Google Play services, sets
 * up billing, queries product details and owned purchases, launches purchases and consumes them.
 * Each outcome goes back through static native callbacks tagged with one callback id. Product
 * details and owned purchases are cached as raw JSON in two private SharedPreferences files keyed
 * by product id, opened only after a successful setup. Query calls fill those caches and the
 * lookup, purchase and consume calls read them, so a query must finish before the matching lookup
 * sees its results.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Keep;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;

public class InAppPurchaseManagerImpl
        implements  IabHelper.OnSetupFinishedListener
{

    private boolean purchasesSupported = false;
    private IabHelper iabHelper;
    /**
     * Passed back with every native callback so the native side can match the answer to its
     * request.
     */
    private long nativeCallbackId;
    /**
     * Nonce sent with the latest purchase request; verifyPayload compares the returned payload
     * against it.
     */
    private String payloadNonce;
    private SharedPreferences purchasesPrefs;
    private SharedPreferences ownedPurchasesPrefs;

    private final Random random = new SecureRandom();
    /**
     * Ten digits followed by 26 lowercase letters, 36 symbols in all.
     */
    private static char[] alphabet = null;
    static
    {
        // Build the alphabet of digits and lowercase letters once for all random strings.
        StringBuilder sb = new StringBuilder();
        for (char c = '0'; c <= '9'; c++)
        {
            sb.append(c);
        }
        for (char c = 'a'; c <= 'z'; c++)
        {
            sb.append(c);
        }
        alphabet = sb.toString().toCharArray();
    }

    @Keep
    public static InAppPurchaseManagerImpl getInstance(long callbackId)
    {
        // Returns null when Google Play services are unavailable or setup cannot start.
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.sActivity);
        if (statusCode == ConnectionResult.SUCCESS)
        {
            IabHelper helper = new IabHelper(App.sActivity);
            InAppPurchaseManagerImpl inAppPurchaseManager = new InAppPurchaseManagerImpl(callbackId, helper);
            // The manager is its own setup listener, so onSetupFinished runs later and reports
            // through NativeTaskFinish.
            if (helper.startSetup(inAppPurchaseManager)) 
            {
                return inAppPurchaseManager;
            }
        }
        return null;
    }

    public InAppPurchaseManagerImpl(long callbackId, IabHelper helper)
    {
        nativeCallbackId = callbackId;
        iabHelper = helper;
    }

    @Override
    public void onSetupFinished(IabResult result)
    {
        // The caches are opened only on success; after a failure they stay null, so the methods
        // that read them depend on a successful setup.
        if (result.isSuccess() && iabHelper != null)
        {
            purchasesSupported = true;
            purchasesPrefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName()+"_purchasesInfo", Context.MODE_PRIVATE);
            ownedPurchasesPrefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName()+"_ownedPurchasesInfo", Context.MODE_PRIVATE);
        }
        else
        {
            purchasesSupported = false;
        }
        // Notified in both cases; the native side reads the outcome through purchasesSupported().
        NativeTaskFinish(nativeCallbackId);
    }

    @Keep
    public void dispose()
    {
        if (iabHelper != null)
        {
            iabHelper.dispose();
            // Nulling the helper means a second dispose does nothing.
            iabHelper = null;
        }
    }

    @Keep
    public boolean connectedToInternet()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives false.
        if ((info == null) || !info.isConnected())
        {
            return false;
        }
        return true;
    }

    @Keep
    public boolean purchasesSupported()
    {
        return purchasesSupported;
    }

    @Keep
    public boolean purchaseIsByed(String sku)
    {
        // Any non-empty stored purchase JSON counts as owned. The store is filled by
        // queryOwnedPurchasesList and successful purchases, and emptied by consumes.
        return !ownedPurchasesPrefs.getString(sku, "").equals("");
    }

    @Keep
    public void getPurchasesList(boolean ownedOnly, String skus[])
    {
        List<IabInventory.SkuDetails> skuList = new ArrayList<IabInventory.SkuDetails>();
        for(String sku : skus)
        {
            // Uncached ids read as "" and are skipped; with ownedOnly, ids missing from the owned
            // cache are skipped too, and unparsable JSON is printed and skipped.
            String json = purchasesPrefs.getString(sku, "");
            boolean owned = true;
            if(ownedOnly)
                owned = !ownedPurchasesPrefs.getString(sku, "").equals("");

            try {
                if (!json.equals("") && owned)
                {
                    IabInventory.SkuDetails d = new IabInventory.SkuDetails(json);
                    d.setTitle(stripAppName(d.getTitle()));
                    skuList.add(d);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        IabInventory.SkuDetails[] skuDetails = skuList.toArray(new IabInventory.SkuDetails[skuList.size()]);
        // Reported even when the array is empty, so every call gets an answer.
        NativeQueryPurchases(nativeCallbackId, skuDetails);
    }

    @Keep
    public void queryPurchasesList(String skus[])
    {
        List<String> skuList = new ArrayList<String>(Arrays.asList(skus));
        // The same id list fills both list arguments; results arrive in purchasesListener, which
        // caches them.
        iabHelper.queryInventoryAsync(true, skuList, skuList, purchasesListener);
    }

    @Keep
    public void queryOwnedPurchasesList()
    {
        // Asks only for owned purchases; ownedListener replaces the owned cache with the result.
        iabHelper.queryInventoryAsync(false, null, null, ownedListener);
    }

    @Keep
    public boolean queryPurchaseProcess(String sku)
    {
        // A fresh 10-character nonce is made for each attempt and replaces any earlier one.
        payloadNonce = randomString(10);

        String json = purchasesPrefs.getString(sku, "");
        boolean found = false;
        IabInventory.SkuDetails d = null;
        if(!json.equals(""))
        {
            try {
                d = new IabInventory.SkuDetails(json);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            // The cached type selects the "inapp" or "subs" flow; the result comes back in
            // purchaseFinishedListener.
            if (d.getType().equals("inapp"))
            {
                iabHelper.launchPurchaseFlow(App.sActivity, sku, "inapp", 3000,
                        purchaseFinishedListener, payloadNonce);
            }
            else if(d.getType().equals("subs"))
            {
                iabHelper.launchPurchaseFlow(App.sActivity, sku, "subs", 3000,
                        purchaseFinishedListener, payloadNonce);
            }
            found = true;
        }
        // An uncached id is reported at once through the same listener with code -1000, so the
        // native side receives a failure before this returns false.
        if(!found)
        {
            IabResult result = new IabResult(-1000, "Unknown SKU");
            purchaseFinishedListener.onPurchaseFinished(result, sku, null);
        }
        return found;
    }

    @Keep
    public boolean queryConsumeProcess(String sku)
    {
        String json = ownedPurchasesPrefs.getString(sku, "");
        boolean result = false;
        if(!json.equals(""))
        {
            List<IabInventory.PurchaseInfo> lst = new ArrayList<IabInventory.PurchaseInfo>();
            try {
                // Rebuilt from the owned cache with empty item type and signature; true means a
                // consume was started, with the result arriving in consumeListener.
                lst.add(new IabInventory.PurchaseInfo("", json, ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            iabHelper.consumeAsync(lst, consumeListener);
            result = true;
        }
        return result;
    }

    static native void NativeTaskFinish(long nativeCallbackId);
    static native void NativeQueryPurchases(long nativeCallbackId, IabInventory.SkuDetails[] data);
    static native void NativeFinishPurchase(long nativeCallbackId, boolean success, String productId, String data);
    static native void NativeFinishConsume(long nativeCallbackId, boolean success); 

    IabHelper.QueryInventoryFinishedListener purchasesListener =
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, IabInventory inventory) {
                    if (result.isSuccess() && inventory != null)
                    {
                        Map<String, IabInventory.SkuDetails> skuMap =
                                inventory.getSkuDetailsMap();
                        Collection<IabInventory.SkuDetails> skus = skuMap.values();
                        // Stores each returned product's JSON under its id, overwriting older
                        // entries; ids absent from the result keep their old entries.
                        SharedPreferences.Editor editor = purchasesPrefs.edit();
                        for (IabInventory.SkuDetails sku : skus) {
                            editor.putString(sku.getSku(), sku.getJson());
                        }
                        editor.commit();
                    }
                    // Runs on failure too, so the native task always completes.
                    NativeTaskFinish(nativeCallbackId);
                }
            };

    IabHelper.QueryInventoryFinishedListener ownedListener =
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, IabInventory inventory)
                {
                    List<IabInventory.PurchaseInfo> purchases = inventory.getPurchases();
                    SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
                    // Cleared before writing, so the owned cache holds only the purchases in the
                    // latest inventory.
                    editor.clear();
                    for (IabInventory.PurchaseInfo p : purchases) {
                        editor.putString(p.getSku(), p.getJson());
                    }
                    editor.commit();
                    NativeTaskFinish(nativeCallbackId);
                }
            };

    IabHelper.OnPurchaseFinishedListener purchaseFinishedListener =
            new IabHelper.OnPurchaseFinishedListener() {

                @Override
                public void onPurchaseFinished(IabResult result,
                                String productID,
                                IabInventory.PurchaseInfo purchase) {

                    boolean success = false;
                    // A failed result passes its message. A matching nonce records the purchase as
                    // owned and passes its JSON directly followed by the signature. A mismatched
                    // nonce reports failure with the result message.
                    if(!result.isSuccess())
                    {
                        NativeFinishPurchase(nativeCallbackId, success, productID, result.getMessage());
                    }
                    else if(verifyPayload(purchase))
                    {
                        success = true;
                        SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
                        editor.putString(purchase.getSku(), purchase.getJson());
                        editor.commit();
                        NativeFinishPurchase(nativeCallbackId, success, productID,  purchase.getJson() + purchase.getSignature());
                    }
                    else
                    {
                        NativeFinishPurchase(nativeCallbackId, success, productID, result.getMessage());
                    }
                }
            };

    IabHelper.OnConsumeMultiFinishedListener consumeListener =
            new IabHelper.OnConsumeMultiFinishedListener() {
                @Override
                public void onConsumeMultiFinished(List<IabInventory.PurchaseInfo> purchases,
                               List<IabResult> results) {
                    boolean success = false;
                    int index = 0;
                    SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
                    // Results line up with purchases by index; each success removes that product
                    // from the owned cache, and success is true if at least one consume succeeded.
                    for(IabResult r : results)
                    {
                        if(r.isSuccess()) {
                            editor.remove(purchases.get(index).getSku());
                            success = true;
                        }
                        index++;
                    }
                    editor.commit();

                    NativeFinishConsume(nativeCallbackId, success);
                }
            };


    boolean verifyPayload(IabInventory.PurchaseInfo purchaseInfo) {
        // the payload must match the nonce sent with the purchase request
        String payload = purchaseInfo.getDeveloperPayload();
        // A null payload gives false, since equals(null) is false.
        if(payloadNonce.equals(payload))
            return true;
        else
            return false;
    }

    /**
     * Method to generate random alphanumeric strings of a given length
     */
    public String randomString(int size) {
        // Each character is drawn independently from the 36 symbols, so size 10 allows 36^10
        // strings.
        char[] symbols = new char[size];
        for( int index = 0; index < symbols.length; index++ )
            symbols[ index ] = alphabet[ random.nextInt( alphabet.length ) ];
        return new String( symbols );
    }
    private String stripAppName(String value)
    {
        // Removes the last "(...)" suffix and the character before it: "Gold (My App)" has "(" at
        // 5, len becomes 4, and the result is "Gold". Without "(", or with it at index 0 or 1, the
        // value is returned unchanged.
        int len = value.lastIndexOf("(");
        if(--len > 0)
        {
            return value.substring(0, len);
        }
        return value;
    }
}
