/*
 * Exercises the in-app purchase manager against a fake billing store, judging it by the native
 * calls it sends to the engine. setUp launches the app, offers two products, then waits for two
 * task finishes: billing setup, then the catalogue query. Each test therefore starts with a
 * manager that has already read the catalogue. listed reads back the array the manager hands to
 * the engine. One test follows a paid purchase through refreshing owned items to consuming it. The
 * other covers a cancelled purchase, an unknown SKU, an empty owned list and missing Play
 * services.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.BillingStore;
import engine.Engine;
import engine.ShadowGooglePlayServicesUtilLight;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    /**
     * Only "coins" and "pro" are offered in setUp, so the catalogue query yields two entries and
     * buying "gone" fails with "Unknown SKU".
     */
    private static final String[] SKUS = {"coins", "pro", "gone"};

    /** Starts the app, sets billing up and reads the catalogue, as the engine does before a purchase. */
    private InAppPurchaseManagerImpl setUp() throws Exception {
        Start.launch("");
        // Prices are in millionths of the currency unit: 990000 comes back from getCurrency as
        // 0.99, as asserted below.
        BillingStore.offer("coins", "inapp", "Coins", "100 coins", 990000, "USD");
        BillingStore.offer("pro", "subs", "Pro", "All reports", 2490000, "EUR");
        InAppPurchaseManagerImpl manager = InAppPurchaseManagerImpl.getInstance(7);
        assertNotNull(manager);
        // The first task finish is billing setup, which has to complete before purchasesSupported
        // and the catalogue query can succeed.
        Start.runUntil(() -> Engine.called("NativeTaskFinish"));
        assertTrue(manager.purchasesSupported());
        manager.queryPurchasesList(SKUS);
        // Two finishes are counted: the setup task and this query, so waiting for any finish would
        // return too early.
        Start.runUntil(() -> Engine.find("NativeTaskFinish").size() == 2);
        return manager;
    }

    /**
     * getPurchasesList returns nothing itself; the list is read from the second argument of the
     * latest NativeQueryPurchases call, and givedOnly true narrows it to owned items.
     */
    private static IabInventory.SkuDetails[] listed(InAppPurchaseManagerImpl manager, boolean givedOnly) {
        manager.getPurchasesList(givedOnly, SKUS);
        return (IabInventory.SkuDetails[]) Engine.last("NativeQueryPurchases").arg(1);
    }

    @Test
    public void purchaseFlowFromSetupToConsume() throws Exception {
        InAppPurchaseManagerImpl manager = setUp();
        assertTrue(manager.connectedToInternet());

        IabInventory.SkuDetails[] all = listed(manager, false);
        assertEquals(2, all.length);
        // The catalogue order is not fixed, so the entry is picked by SKU.
        IabInventory.SkuDetails coins = "coins".equals(all[0].getSku()) ? all[0] : all[1];
        assertEquals("Coins", coins.getTitle());
        assertEquals(0.99, coins.getCurrency(), 1e-9);
        assertEquals("USD", coins.getCurrencyCode());
        assertEquals("100 coins", coins.getDescription());

        // Without this the store ends the purchase as cancelled by the user, as the second test
        // shows.
        BillingStore.payNextPurchase();
        assertTrue(manager.queryPurchaseProcess("coins"));
        Start.runUntil(() -> Engine.called("NativeFinishPurchase"));
        Engine.Call bought = Engine.last("NativeFinishPurchase");
        // The arguments after the id are the success flag, the SKU and the purchase JSON, which
        // must name the product.
        assertEquals(true, bought.arg(1));
        assertEquals("coins", bought.arg(2));
        assertTrue(((String) bought.arg(3)).contains("\"productId\":\"coins\""));
        assertTrue(manager.purchaseIsByed("coins"));

        manager.queryOwnedPurchasesList();
        // The third finish overall, after setup and the catalogue query; ownership of "coins" must
        // survive this refresh.
        Start.runUntil(() -> Engine.find("NativeTaskFinish").size() == 3);
        assertTrue(manager.purchaseIsByed("coins"));
        IabInventory.SkuDetails[] owned = listed(manager, true);
        assertEquals(1, owned.length);
        assertEquals("coins", owned[0].getSku());

        assertTrue(manager.queryConsumeProcess("coins"));
        Start.runUntil(() -> Engine.called("NativeFinishConsume"));
        assertEquals(true, Engine.last("NativeFinishConsume").arg(1));
        // A consumed purchase no longer counts as owned.
        assertFalse(manager.purchaseIsByed("coins"));
        manager.dispose();
    }

    @Test
    public void purchaseEndsUnpaidUnlessTheUserPays() throws Exception {
        InAppPurchaseManagerImpl manager = setUp();

        // No payment is queued, so the flow ends in a cancel that is still reported as a finish.
        assertTrue(manager.queryPurchaseProcess("coins"));
        Start.runUntil(() -> Engine.called("NativeFinishPurchase"));
        assertEquals("[NativeFinishPurchase(7, false, \"coins\", \"User canceled.\")]", Engine.find("NativeFinishPurchase").toString());
        assertFalse(manager.purchaseIsByed("coins"));

        // An unknown SKU fails at once: the call returns false and the finish is recorded without
        // running the looper.
        assertFalse(manager.queryPurchaseProcess("gone"));
        assertEquals("NativeFinishPurchase(7, false, \"gone\", \"Unknown SKU\")", Engine.last("NativeFinishPurchase").toString());

        manager.queryOwnedPurchasesList();
        Start.runUntil(() -> Engine.find("NativeTaskFinish").size() == 3);
        assertEquals(0, listed(manager, true).length);
        assertFalse(manager.queryConsumeProcess("coins"));

        // With Play services reported missing, getInstance gives no manager at all.
        ShadowGooglePlayServicesUtilLight.availability = ConnectionResult.SERVICE_MISSING;
        assertNull(InAppPurchaseManagerImpl.getInstance(8));
    }
}
