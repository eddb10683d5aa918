/*
 * Holds the results of a billing inventory query: product details and purchases, each parsed from
 * Google Play JSON and indexed by product id. The purchase manager reads details through
 * getSkuDetailsMap and purchases through getPurchases. Adding an entry whose product id is already
 * present replaces the earlier one.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class IabInventory
{
    /**
     * Keyed by productId; getSkuDetailsMap returns this map itself, so callers see later
     * additions.
     */
    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    Map<String, PurchaseInfo> purchaseInfoMap = new HashMap<String, PurchaseInfo>();

    public Map<String, SkuDetails> getSkuDetailsMap()
    {
        return skuDetailsMap;
    }

    /**
     * Builds a fresh list of product ids whose purchase item type equals type.
     */
    List<String> getSkusByType(String type)
    {
        List<String> skuList = new ArrayList<String>();
        for (PurchaseInfo purchaseInfo : purchaseInfoMap.values())
        {
            if (purchaseInfo.getItemType().equals(type))
            {
                skuList.add(purchaseInfo.getSku());
            }
        }
        return skuList;
    }

    public List<PurchaseInfo> getPurchases()
    {
        // Returns a new list, so changing it does not touch the map.
        return new ArrayList<PurchaseInfo>(purchaseInfoMap.values());
    }

    void addSkuDetails(SkuDetails sku)
    {
        skuDetailsMap.put(sku.getSku(), sku);
    }

    void addPurchase(PurchaseInfo purchase)
    {
        purchaseInfoMap.put(purchase.getSku(), purchase);
    }

    public static class SkuDetails
    {
        String itemType;
        String sku;
        String type;
        String price;
        String title;
        String description;
        String json;
        double priceAmount;
        String priceCurrencyCode;

        public SkuDetails(String json) throws JSONException
        {
            // Details parsed without an item type are treated as "inapp".
            this("inapp", json);
        }

        public SkuDetails(String itemType, String json) throws JSONException
        {
            this.itemType = itemType;
            this.json = json;
            // optString yields "" for missing fields, but getDouble for price_amount_micros throws
            // JSONException when that field is absent or not numeric.
            JSONObject o = new JSONObject(this.json);
            sku = o.optString("productId");
            type = o.optString("type");
            price = o.optString("price");
            title = o.optString("title");
            description = o.optString("description");
            // Converts micros to units, so 1990000 becomes 1.99; the double numerator keeps the
            // fraction.
            priceAmount = o.getDouble("price_amount_micros") / 1000000;
            priceCurrencyCode = o.optString("price_currency_code");
        }

        /**
         * Lets the purchase manager replace the title after stripping its suffix.
         */
        public void setTitle(String value)
        {
            title = value;
        }

        @Keep
        public String getSku()
        {
            return sku;
        }

        public String getType()
        {
            return type;
        }

        @Keep
        public double getCurrency()
        {
            return priceAmount;
        }

        @Keep
        public String getCurrencyCode()
        {
            return priceCurrencyCode;
        }

        @Keep
        public String getTitle()
        {
            return title;
        }

        @Keep
        public String getDescription()
        {
            return description;
        }

        public String getJson() 
        {
            return json;
        }

        @Override
        public String toString()
        {
            return "SkuDetails:" + json;
        }
    }

    public static class PurchaseInfo
    {
        String itemType;
        String orderId;
        String packageName;
        String sku;
        long purchaseTime;
        int purchaseState;
        String developerPayload;
        String token;
        String json;
        String signature;

        public PurchaseInfo(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
        {
            this.itemType = itemType;
            json = jsonPurchaseInfo;
            JSONObject o = new JSONObject(json);
            orderId = o.optString("orderId");
            packageName = o.optString("packageName");
            sku = o.optString("productId");
            // Missing time and state default to 0.
            purchaseTime = o.optLong("purchaseTime");
            purchaseState = o.optInt("purchaseState");
            developerPayload = o.optString("developerPayload");
            // Prefers "token" and falls back to "purchaseToken"; with neither present the token is
            // "".
            token = o.optString("token", o.optString("purchaseToken"));
            this.signature = signature;
        }

        public String getItemType()
        {
            return itemType;
        }

        public String getSku()
        {
            return sku;
        }

        public String getDeveloperPayload()
        {
            return developerPayload;
        }

        public String getToken()
        {
            return token;
        }

        public String getJson() 
        {
            return json;
        }

        public String getSignature() 
        {
            return signature;
        }

        @Override
        public String toString()
        {
            return "PurchaseInfo(type:" + itemType + "):" + json;
        }
    }
}
