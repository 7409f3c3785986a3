// Stand-in for the native-ad template library, which no registry here serves: a plain view that
// shows the word "Ad" on the style's call-to-action colour once an ad is set.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends TextView {
    private NativeTemplateStyle styles;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
    }

    public void setNativeAd(NativeAd nativeAd) {
        if (styles != null && styles.getCallToActionBackgroundColor() != null) setBackground(styles.getCallToActionBackgroundColor());
        setTextColor(Color.WHITE);
        setText(nativeAd == null ? "" : "Ad");
    }
}
