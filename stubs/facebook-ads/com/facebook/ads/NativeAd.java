// Stand-in for Facebook's Audience Network (com.facebook.ads), an ad service that is not rebuilt here.
// loadAd() hands the listener a test ad, whose texts are this stand-in's own, on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {
    public static class Image {
    }

    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * This always succeeds with the fixed test ad and never calls onError, unlike the SDK, which
     * fetches an ad.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(this));
    }

    public String getAdTitle() {
        return "Test Ad";
    }

    public String getAdSocialContext() {
        return "Stand-in ad network";
    }

    public String getAdBody() {
        return "No real ad is served here.";
    }

    public String getAdCallToAction() {
        return "Learn More";
    }

    public Image getAdIcon() {
        return new Image();
    }

    public static void downloadAndDisplayImage(Image image, ImageView view) {
        view.setImageResource(android.R.drawable.sym_def_app_icon);
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(v -> listener.onAdClicked(this));
        }
    }
}
