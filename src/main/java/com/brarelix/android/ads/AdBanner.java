/*
 * Wraps one ad image in a clickable frame and passes each click to the ADView it was given. Until
 * setAdView is called, clicks are dropped.
 */
package com.brarelix.android.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 显示一条广告的广告条; 点击时通知ADView.
 */
final class AdBanner extends FrameLayout implements View.OnClickListener
{
    private ADView adView;

    AdBanner(Context context, ImageView image)
    {
        super(context);
        this.addView(image, AdViews.defaultParams);
        this.setOnClickListener(this);
    }

    void setAdView(ADView adView)
    {
        this.adView = adView;
    }

    @Override
    public void onClick(View v)
    {
        if (this.adView != null)
        {
            this.adView.notifyClick();
        }
    }
}
