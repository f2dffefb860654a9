/*
 * Removes the full-screen overlay that an ADView added once a message with what equal to 1
 * arrives. It cancels and clears the view's timer, walks up from the flipper to the root view the
 * same way ADView does, and clears FLAG_FULLSCREEN when the saved flags lacked it. It then removes
 * and forgets fullScreenLayout and reports false to the close listener.
 */
package com.brarelix.android.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

final class HideAdHandler extends Handler
{
    private ADView adView;

    HideAdHandler(ADView adView)
    {
        // The no-argument constructor binds to the Looper of the constructing thread; ADView
        // builds this handler in a field initializer, so it is the thread that created the view.
        super();
        this.adView = adView;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        // Any other message, or a null one, is ignored.
        if (msg != null && msg.what == 1)
        {
            // 去除停止开机广告计时器
            if (this.adView.timer != null)
            {
                this.adView.timer.cancel();
                this.adView.timer.purge();
                this.adView.timer = null;
            }
            // 移除开机广告
            View contentView = null;
            View v = adView.adFlipper;
            while (true)
            {
                if (v.getParent() != adView.getRootView())
                {
                    v = (View) v.getParent();
                }
                else
                {
                    break;
                }
            }
            contentView = (View) v.getParent();

            // When the root is not a FrameLayout, nothing is removed and the listener is not told,
            // although the timer has already been cleared.
            if (contentView != null && contentView instanceof FrameLayout)
            {
                if (!AdViews.isFullScreen(this.adView.windowFlags)
                        && ADView.context != null && ADView.context instanceof Activity)
                {
                    ((Activity) ADView.context).getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                ((FrameLayout) contentView)
                        .removeView(this.adView.fullScreenLayout);
                this.adView.fullScreenLayout = null;
                if (this.adView.fullScreenCloseListener != null)
                {
                    this.adView.fullScreenCloseListener.fullScreenAdClose(false);
                }
            }
        }
    }

}
