/*
 * Engine stand-in: the results of in-app purchase requests. The engine takes each result as it
 * comes; here each one is logged for a run or a test to read.
 */
package engine;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.InAppPurchaseManagerImpl")
public class ShadowInAppPurchaseManagerImpl {

    @Implementation
    protected static void NativeTaskFinish(long callbackId) {
        Engine.log("NativeTaskFinish", callbackId);
    }

    /** details: the IabInventory.SkuDetails[] the engine reads through their @Keep getters. */
    @Implementation
    protected static void NativeQueryPurchases(long callbackId,
            @ClassName("[Lcom.e1c.mobile.IabInventory$SkuDetails;") Object details) {
        Engine.log("NativeQueryPurchases", callbackId, details);
    }

    @Implementation
    protected static void NativeFinishPurchase(long callbackId, boolean success, String productId, String data) {
        Engine.log("NativeFinishPurchase", callbackId, success, productId, data);
    }

    @Implementation
    protected static void NativeFinishConsume(long callbackId, boolean success) {
        Engine.log("NativeFinishConsume", callbackId, success);
    }
}
