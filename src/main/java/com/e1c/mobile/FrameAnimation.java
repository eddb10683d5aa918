package com.e1c.mobile;

import android.content.Intent;

import java.util.List;

/**
 * The in-app billing helper, under the name its callers use: it binds the store's billing service
 * and runs its requests.
 */
public class FrameAnimation {

	public interface OnSetupFinishedListener {
		void onSetupFinished(ExtendedAnimation result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(ExtendedAnimation result, IabInventory inventory);
	}

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(ExtendedAnimation result, String productId, IabInventory.PurchaseInfo purchase);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<IabInventory.PurchaseInfo> purchases, List<ExtendedAnimation> results);
	}

	public FrameAnimation(App activity) {
	}

	public boolean startSetup(OnSetupFinishedListener listener) {
		return false;
	}

	public void dispose() {
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
			List<String> moreSubsSkus, QueryInventoryFinishedListener listener) {
	}

	public void launchPurchaseFlow(App activity, String sku, String itemType, int requestCode,
			OnPurchaseFinishedListener listener, String developerPayload) {
	}

	static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(List<IabInventory.PurchaseInfo> purchases, OnConsumeMultiFinishedListener listener) {
	}
}
