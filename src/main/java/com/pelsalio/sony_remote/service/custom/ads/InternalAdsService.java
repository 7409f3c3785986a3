package com.pelsalio.sony_remote.service.custom.ads;

import android.content.Context;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.pelsalio.sony_remote.R;

/**
 * The app's own ads, drawn from its resources rather than loaded from an ad network.
 */
public class InternalAdsService {

    public void createSmallImageHardcoded(Context context, ImageView imgAds) {
        imgAds.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_menu_item_pressed));
    }
}
