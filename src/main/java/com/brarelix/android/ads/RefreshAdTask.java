/*
 * Runs on the timer's thread when the full-screen ad's show time ends. It only sends message 1 to
 * the view's handler and leaves the removal to that handler.
 */
package com.brarelix.android.ads;

import java.util.TimerTask;

/**
 * 开机广告显示时间到: 请求HideAdHandler移除开机广告.
 */
final class RefreshAdTask extends TimerTask
{
    private final ADView adView;

    RefreshAdTask(ADView adView)
    {
        this.adView = adView;
    }

    @Override
    public void run()
    {
        this.adView.handler.sendEmptyMessage(1);
    }
}
