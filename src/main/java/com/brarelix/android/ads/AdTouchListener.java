/*
 * Reports a touch on the full-screen ad to the ADView once, when the finger lifts, and consumes
 * every event of the gesture.
 */
package com.brarelix.android.ads;

import android.view.MotionEvent;
import android.view.View;

/**
 * 开机广告被点击: 通知ADView.
 */
final class AdTouchListener implements View.OnTouchListener
{
    private final ADView adView;

    AdTouchListener(ADView adView)
    {
        this.adView = adView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            this.adView.notifyClick();
        }
        // Returning true for ACTION_DOWN as well keeps the later events, including ACTION_UP,
        // coming here.
        return true;
    }
}
