/*
 * Hosts a Google Mobile Ads smart banner inside a native-backed view. doADSync records the area
 * size and ad unit id and starts loading once a width is known. When an ad loads, the banner is
 * measured, centred in that area and added as the only child. As a registered activity lifecycle
 * listener, the view pauses and resumes the banner on stop and start, and it rebuilds and reloads
 * the banner after an orientation change.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.support.annotation.Keep;
import android.view.Display;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

class UIAdView extends UIView implements App.LifecycleListener {

    AdView adView;
    String adUnitId;
    int adWidth;
    int adHeight;

    @Keep
    public static IView create(long nativeView) {
        return new UIAdView(nativeView);
    }

    @SuppressWarnings("deprecation")
    public UIAdView(long nativeView) {
        this.nativeView = nativeView;

        // Keeps the banner from taking focus away from other views.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        
        createAdView();
        App.sActivity.addLifecycleListener(this);
    }
    
    private void createAdView() {
        // Any previous banner is removed from the view and destroyed before a new one replaces it.
        destroyAdView();
        adView = new AdView(App.sActivity);
        adView.setAdSize(AdSize.SMART_BANNER);
    }
    
    private void destroyAdView() {
        if (adView != null) {
            removeView(adView);
            adView.destroy();
            adView = null;
        }
    }
    
    private void layoutAdView() {
        Display display = App.sActivity.getWindowManager().getDefaultDisplay();
        @SuppressWarnings("deprecation")
        int width = display.getWidth();
        @SuppressWarnings("deprecation")
        int height = display.getHeight();
        // The width is capped by the display width and the height is left free, so the banner
        // chooses its own height. Example: area 400x60 with a 320x50 banner gives x = 40, y = 5; a
        // larger banner is clamped to 0.
        adView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        width = adView.getMeasuredWidth();
        height = adView.getMeasuredHeight();
        int x = Math.max(0, (adWidth - width) / 2);
        int y = Math.max(0, (adHeight - height) / 2);

        adView.layout(x, y, x + width, y + height);
    }
    
    @SuppressLint("DefaultLocale")
    private void loadAd() {
        // A request already in flight is not duplicated.
        if (!adView.isLoading()) {
            // The unit id is set only on an AdView that has none; a changed id goes through the
            // fresh AdView that doADSync creates.
            if (adView.getAdUnitId() == null)
                adView.setAdUnitId(adUnitId);

            AdRequest adRequest;
            // With a developer asset present, the request registers test devices, including the
            // upper-case MD5 hex of this device's Android id.
            if (Utils.hasDeveloperAsset(App.sActivity))
                adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice(Utils.md5Hex(Utils.getOrCreateAndroidId(App.sActivity)).toUpperCase())
                    .build();
            else
                adRequest = new AdRequest.Builder().build();
            
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    layoutAdView();
                    // Adds the banner only if there is no child yet, so later loads into the same
                    // AdView do not add it twice.
                    if (getChildCount() == 0)
                        addView(adView);
                }
                
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Only network errors trigger a new request; other failures leave the view
                    // empty.
                    if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                        loadAd();
                    }
                }
            });
            adView.loadAd(adRequest);
        }
    }
    
    @Keep
    public void doADSync(String adUnitId, boolean updateSize, int w, int h) {
        if (updateSize) {
            adWidth = w;
            adHeight = h;
        }
        
        if (adUnitId != null) {
            // A new id arriving when one is already stored gets a fresh AdView.
            if (this.adUnitId != null)
                createAdView();
            this.adUnitId = adUnitId;
            // Loading waits until a positive width has been synced.
            if (adWidth > 0)
                loadAd();
        }
    }

    @Override
    public void detachNative() {
        App.sActivity.removeLifecycleListener(this);
        destroyAdView();
        super.detachNative();
    }

    public void onPause() {}
    public void onResume() {}
    
    public void onStop() {
        if (adView != null)
            adView.pause();
    }

    public void onStart() {
        if (adView != null)
            adView.resume();
    }
    
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }
    
    @Override
    public void onOrientationChange() {
        // Rebuilds the banner so that the smart banner is sized for the new orientation.
        createAdView();
        if (adUnitId != null && adWidth > 0)
            loadAd();
    }
    
}
