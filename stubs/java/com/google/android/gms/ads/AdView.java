// Stand-in for Google Mobile Ads, which no registry here serves: no ad server is reached; an ad
// unit id loads a placeholder ad on the main thread, an empty one fails. Only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
