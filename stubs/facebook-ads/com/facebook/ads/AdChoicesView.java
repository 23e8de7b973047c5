// Stand-in for Facebook's Audience Network (com.facebook.ads), an ad service that is not rebuilt here.
// It shows a framework icon in place of the AdChoices icon.
package com.facebook.ads;

import android.content.Context;
import android.widget.ImageView;

public class AdChoicesView extends ImageView {
    /**
     * The ad and the expandable flag are ignored here.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setImageResource(android.R.drawable.ic_dialog_info);
    }
}
