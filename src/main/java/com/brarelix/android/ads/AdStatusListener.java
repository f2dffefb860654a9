package com.brarelix.android.ads;

/**
 * 广告状态监听器: 由使用ADView的应用实现.
 */
public interface AdStatusListener
{
    /** 接收到广告. */
    void onReceiveAd();

    /** 广告条切换. */
    void onRefreshAd();

    /** 广告请求失败. */
    void onFail();

    /** 广告被点击. */
    void onClick();
}
