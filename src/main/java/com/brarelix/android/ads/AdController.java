/*
 * Drives the banner slot: a timer asks the network for banners while the flipper is empty, and
 * otherwise moves on to the next banner. A separate request fetches the full-screen ad for a later
 * start. Network work runs on new threads, while view changes and listener calls are posted to the
 * main looper. Results reach the ADView through addAdViews, flushView and its notify methods, and
 * optionally a state handler as STATE_RECEIVE_AD or STATE_FAIL. The last error text is kept for
 * getError and cleared on the next successful banner load.
 */
package com.brarelix.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告视图控制器: 从广告网络获取广告条和开机广告, 定时切换广告条.
 */
final class AdController
{
    private static final String tag = AdController.class.getSimpleName();

    /**
     * 状态Handler收到的消息: 接收到广告 / 请求失败.
     */
    static final int STATE_RECEIVE_AD = 1;

    static final int STATE_FAIL = 2;

    private final ADView adView;

    /**
     * This handler is bound to the main looper, so posted work runs on the UI thread whichever
     * thread posts it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private Handler stateHandler;

    /**
     * 刷新频率, 秒.
     */
    private int freshInterval = 15;

    private Timer timer;

    /**
     * Holds the last failure text; worker threads write it and getError reads it.
     */
    private String error;

    AdController(ADView adView)
    {
        this.adView = adView;
    }

    void setFreshInterval(int freshInterval)
    {
        this.freshInterval = freshInterval;
    }

    int getFreshInterval()
    {
        return this.freshInterval;
    }

    String getError()
    {
        return this.error;
    }

    void setStateHandler(Handler handler)
    {
        this.stateHandler = handler;
    }

    /**
     * 启动刷新定时器: 广告池为空时请求广告, 否则切换到下一条广告.
     */
    synchronized void start()
    {
        // A second start while the timer runs keeps the running timer.
        if (this.timer != null)
        {
            return;
        }
        this.timer = new Timer();
        // The first tick runs at once, and the period is computed as a long, so 15 s gives 15000
        // ms. The interval is read only here, so a later setFreshInterval takes effect only after
        // stop and start.
        this.timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // While nothing has loaded, including after a failed request, every tick requests
                // again.
                if (adView.adFlipper.getChildCount() == 0)
                {
                    requestAd();
                }
                else
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            adView.flushView();
                        }
                    });
                }
            }
        }, 0, this.freshInterval * 1000L);
    }

    synchronized void stop()
    {
        if (this.timer != null)
        {
            this.timer.cancel();
            // The field is cleared so a later start can schedule a new timer, since a cancelled
            // Timer cannot be reused.
            this.timer = null;
        }
    }

    private String url(String path) throws Exception
    {
        return AdConfig.server + path + "?pid="
                + URLEncoder.encode(AdConfig.publishId == null ? "" : AdConfig.publishId, "UTF-8");
    }

    /**
     * 在后台获取广告条, 然后在界面线程加入广告池并显示.
     */
    void requestAd()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Context context = adView.getContext();
                final ArrayList<byte[]> images = new ArrayList<byte[]>();
                try
                {
                    // The reply is a JSON array of image URLs; each is fetched through the cache,
                    // and any one failure aborts the whole batch.
                    JSONArray ads = new JSONArray(new String(AdDownloader.get(url("/ads")), "UTF-8"));
                    for (int i = 0; i < ads.length(); i++)
                    {
                        images.add(AdDownloader.download(context, ads.getString(i)));
                    }
                    // An empty array counts as a failure, so the listener hears of it.
                    if (images.isEmpty())
                    {
                        throw new Exception("no ads");
                    }
                }
                catch (Exception e)
                {
                    fail(e);
                    return;
                }
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Images are decoded on the UI thread, and bytes that are not an image are
                        // skipped rather than failing the batch.
                        ArrayList<AdBanner> banners = new ArrayList<AdBanner>();
                        for (byte[] data : images)
                        {
                            ImageView image = AdViews.createImageView(context, data, AdConfig.adBarWidth,
                                    AdConfig.adBarHeight);
                            if (image != null)
                            {
                                banners.add(new AdBanner(context, image));
                            }
                        }
                        if (banners.isEmpty())
                        {
                            fail(new Exception("no image in the ads"));
                            return;
                        }
                        error = null;
                        // Banners go into the flipper before flushView so it has a view to show;
                        // only then do the listeners hear of the new ads.
                        adView.addAdViews(banners.toArray(new AdBanner[banners.size()]));
                        adView.flushView();
                        adView.notifyReceiveAd();
                        tellState(STATE_RECEIVE_AD);
                    }
                });
            }
        }).start();
    }

    private void fail(Exception e)
    {
        // The error is stored before the post, so a listener calling getError already sees this
        // failure.
        this.error = e.toString();
        AdLog.error(tag, "request failed: " + this.error);
        // Posting means listeners run on the UI thread whether fail is called from a worker thread
        // or from the UI thread.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                adView.notifyFail();
                tellState(STATE_FAIL);
            }
        });
    }

    private void tellState(int state)
    {
        if (this.stateHandler != null)
        {
            this.stateHandler.sendEmptyMessage(state);
        }
    }

    /**
     * 在后台获取开机广告配置和图片, 保存到下次显示.
     */
    void requestFullScreenAd()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JSONObject config = new JSONObject(
                            new String(AdDownloader.get(url("/fullscreen")), "UTF-8"));
                    // The image is cached before the config is saved, so any config saved here has
                    // its image on disk. On failure the old saved config stays, and no listener is
                    // told.
                    AdDownloader.download(adView.getContext(), config.getString("url"));
                    AdConfig.setFullScreenAdConfig(config);
                }
                catch (Exception e)
                {
                    error = e.toString();
                    AdLog.error(tag, "full screen ad request failed: " + error);
                }
            }
        }).start();
    }
}
