package com.brarelix.android.ads;

/**
 * 开屏广告关闭监听器: 由使用ADView的应用实现.
 */
public interface FullScreenAdCloseListener
{
    /**
     * @param showing true-开屏广告正在显示; false-开屏广告阶段结束
     */
    void fullScreenAdClose(boolean showing);
}
