/*
 * Acts as the full-screen ad's close button: each click sends message 1 to the view's handler, the
 * same message RefreshAdTask sends when the show time ends.
 */
package com.brarelix.android.ads;

import android.view.View;

/**
 * 开机广告关闭按钮: 请求HideAdHandler移除开机广告.
 */
final class AdClickListener implements View.OnClickListener
{
    private final ADView adView;

    AdClickListener(ADView adView)
    {
        this.adView = adView;
    }

    @Override
    public void onClick(View v)
    {
        this.adView.handler.sendEmptyMessage(1);
    }
}
