/*
 * Shows the ad view working inside an activity. onCreate fills the window with a grey text label
 * and builds an ADView. It registers the activity as both its status listener and its
 * full-screen-close listener, asks for the full-screen ad and lays the view over the label at the
 * top centre. Each callback only shows a short toast, and the failure toast adds the view's error
 * text.
 */
package com.brarelix.android.ads.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.android.ads.ADView;
import com.brarelix.android.ads.AdStatusListener;
import com.brarelix.android.ads.FullScreenAdCloseListener;

/**
 * ADView 的示例: 在界面上方放一个广告条, 监听它的状态, 并请求开机广告 (下次显示窗口时出现).
 */
public class AdExample extends Activity implements AdStatusListener, FullScreenAdCloseListener
{
    private ADView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TextView content = new TextView(this);
        content.setText("ADView example");
        content.setTextColor(Color.WHITE);
        content.setBackgroundColor(Color.DKGRAY);
        content.setGravity(Gravity.CENTER);
        setContentView(content);

        // The publish id is set before the view exists, so it is in place for any request URL
        // built from it.
        ADView.setPublishId("example");
        adView = new ADView(this);
        adView.setAdStatusListener(this);
        adView.setFullScreenAdCloseListener(this);
        adView.showFullScreenAd();
        // This is added after setContentView, so the ad view is the content frame's second child
        // and sits above the label.
        addContentView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    private void tell(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReceiveAd()
    {
        tell("ad received");
    }

    @Override
    public void onRefreshAd()
    {
        tell("ad shown");
    }

    @Override
    public void onFail()
    {
        // The error is the text of the last failed request.
        tell("ad failed: " + adView.getError());
    }

    @Override
    public void onClick()
    {
        tell("ad clicked");
    }

    @Override
    public void fullScreenAdClose(boolean showing)
    {
        tell("full-screen ad showing: " + showing);
    }
}
