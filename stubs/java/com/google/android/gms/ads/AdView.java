/*
 * Stand-in for the mobile ads library's banner view. The ad service is not rebuilt and nothing is
 * fetched: a load answers on the main thread, failing with ERROR_CODE_INVALID_REQUEST without an
 * ad unit id and with ERROR_CODE_NETWORK_ERROR when the device has no connection, and otherwise
 * showing a plain placeholder banner.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * No ad server is asked. Each load is answered on a later main-looper turn using only local checks
 * (the unit id and the active network). Success adds a coloured "Ad" text view, not a fetched ad.
 */
public class AdView extends ViewGroup {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;
    private boolean destroyed;
    private TextView banner;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null)
            throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null)
            throw new IllegalStateException("The ad size must be set before loadAd is called.");
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A destroy, or an answer that was posted earlier, clears loading first. So
                // repeated loads before the looper runs give one listener callback, and a
                // destroyed view gives none.
                if (destroyed || !loading) return;
                loading = false;
                int error = -1;
                if (adUnitId == null || adUnitId.isEmpty()) {
                    error = AdRequest.ERROR_CODE_INVALID_REQUEST;
                } else {
                    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
                    if (info == null || !info.isConnected()) error = AdRequest.ERROR_CODE_NETWORK_ERROR;
                }
                if (error >= 0) {
                    if (adListener != null) adListener.onAdFailedToLoad(error);
                    return;
                }
                if (banner == null) {
                    banner = new TextView(getContext());
                    banner.setText("Ad");
                    banner.setGravity(Gravity.CENTER);
                    banner.setTextColor(Color.BLACK);
                    banner.setBackgroundColor(Color.rgb(255, 214, 0));
                    addView(banner);
                }
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        loading = false;
        removeAllViews();
        banner = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (adSize != null) {
            float screenHeightDp = metrics.heightPixels / metrics.density;
            int heightDp = screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90;
            height = Math.round(heightDp * metrics.density);
        }
        if (banner != null)
            banner.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (banner != null) banner.layout(0, 0, r - l, b - t);
    }
}
