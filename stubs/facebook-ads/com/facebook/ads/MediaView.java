// Stand-in for Facebook's Audience Network (com.facebook.ads), an ad service that is not rebuilt here.
// It shows a framework picture in place of the ad's cover image.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MediaView extends ImageView {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        setImageResource(android.R.drawable.ic_menu_gallery);
    }
}
