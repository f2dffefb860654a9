/*
 * Hosts a rotating pool of ad banners in a ViewAnimator and can overlay a one-time full-screen
 * image ad on the window's root view. An AdController created in init feeds this view through the
 * package-private methods: addAdViews fills the pool, flushView trims it and animates to the next
 * banner, and the notify methods forward events to an optional AdStatusListener. Window visibility
 * starts or stops the controller, and the first visibility change while
 * AdConfig.fullScreenAdEnabled is set builds the overlay from a cached download. A Timer schedules
 * refreshTask to end the overlay, and HideAdHandler removes it. The context, the shownOnce flag
 * and the adCount limit are static, so they are shared by every ADView.
 */
package com.brarelix.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/***
 * ADView 广告组件
 * 开发人员作为一个控件将ADView 布局在xml中或者在代码中动态加入。
 */
public class ADView extends RelativeLayout
{
    /**
     * LOG Tag.
     */
    private static final String tag = ADView.class.getSimpleName();

    /**
     * 广告的数目.
     */
    private static int adCount = 10;

    /**
     * 是否显示过全屏广告.
     */
    private static boolean shownOnce = false;

    /**
     * 上下文内存对象.
     */
    static Context context;

    /**
     * 关闭按钮.
     */
    private ImageView closeButton;

    /**
     * 开机广告布局.
     */
    View fullScreenLayout;

    /**
     * 停止全屏开机广告的定时器.
     */
    Timer timer;

    /**
     * 广告视图控制器.
     */
    private AdController controller;

    /**
     * 广告条视图集合.
     */
    ViewAnimator adFlipper;

    /**
     * 状态变化监听器.
     */
    private AdStatusListener statusListener;

    /**
     * 开屏广告关闭监听器.
     */
    FullScreenAdCloseListener fullScreenCloseListener;

    /**
     * 广告切换过程动画类型[true-渐变;false-推出].
     */
    private boolean fadeImage = true;

    /**
     * 是否显示关闭按钮.
     */
    private boolean showCloseButton = false;

    /**
     * 开机广告定时器任务.
     */
    private TimerTask refreshTask = new RefreshAdTask(this);

    /**
     * 用于移除开机广告的 Handler.
     */
    Handler handler = new HideAdHandler(this);

    /**
     * 添加开机广告保存界面原有参数.
     */
    int windowFlags;

    /**
     * 获取全局上下文对象.
     * @return 上下文对象
     */
    final static Context getAppContext()
    {
        // Returns the context stored by the most recent init call; it is shared by all instances
        // and is null until an ADView has been constructed.
        return context;
    }

    /**
     * 构造 ADView 对象.
     * @param context 上下文内存对象
     */
    public ADView(Context context)
    {
        super(context);
        // With no attributes, init keeps the defaults: fade animation on, close button off, and
        // the controller's refresh interval unchanged.
        init(context, null);
    }

    /**
     * 构造 ADView 对象.
     * @param context 上下文内存对象.
     * @param attrs 配置属性
     */
    public ADView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * 构造 ADView 对象.
     * @param context 上下文内存对象
     * @param attrs 配置属性
     * @param defStyle 默认样式
     */
    public ADView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * 界面初始化.
     * @param context 上下文内存对象
     * @param attrs 配置属性
     */
    private void init(Context context, AttributeSet attrs)
    {
        // 初始化
        AdLog.debug(tag, "ADView init start");
        // This is a static field, so each new ADView overwrites the context that getAppContext and
        // HideAdHandler read; the last one constructed wins.
        ADView.context = context;
        AdConfig.init(context);
        this.adFlipper = new ViewAnimator(context);
        // The flipper is centred using a copy of AdViews.defaultParams; every banner added later
        // becomes one of its children.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AdViews.defaultParams);
        params.gravity = Gravity.CENTER;
        this.addView(this.adFlipper, params);
        // The controller is created before the attributes are parsed, because the freshInterval
        // attribute is passed straight into it.
        this.controller = new AdController(this);

        // 解析xml布局中的配置项
        if (attrs != null)
        {
            try
            {
                // Custom attributes are looked up under the app's own package namespace, so layout
                // XML must declare them there; any attribute that is absent falls back to the
                // default passed with it.
                String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
                // The colour is read as an unsigned int, so a full ARGB value such as 0xFF000000
                // fits; the default 0 gives a transparent background.
                int bgColor = attrs.getAttributeUnsignedIntValue(namespace, "backgroundColor",
                        0);
                this.setBackgroundColor(bgColor);
                this.fadeImage = attrs.getAttributeBooleanValue(namespace, "fadeImage", true);

                // When the attribute is absent the interval is 15.
                int freshInterval = attrs.getAttributeIntValue(namespace, "freshInterval", 15);
                this.controller.setFreshInterval(freshInterval);

                this.showCloseButton = attrs.getAttributeBooleanValue(namespace, "showCloseButton",
                        false);
            }
            catch (Exception e)
            {
                // A failure here is only printed. Fields assigned before the exception keep their
                // new values, and the later ones keep their defaults.
                e.printStackTrace();
            }
        }

        AdLog.debug(tag, "ADView init end");

        // 动态生成必备的布局
        this.setLayoutParams(AdViews.defaultParams);
        // Runs last, after the static context and AdConfig have been set up.
        AdViews.prepare(this.getContext());
    }

    /**
     * 设置广告主ID.
     * @param publishId 设置广告主ID
     */
    public static void setPublishId(String publishId)
    {
        // A null id is ignored, so the previous publish id stays in static AdConfig; the setting
        // applies to every ADView.
        if (publishId != null)
        {
            AdConfig.publishId = publishId;
        }
    }

    /**
     * 获取广告条数量.
     */
    final String getAdCount()
    {
        String s = null;
        if (this.adFlipper != null)
        {
            // The count is returned as text, for example "3", or null when there is no flipper.
            s = "" + this.adFlipper.getChildCount();
        }
        else
        {
            AdLog.error(tag, "\u5e7f\u544a\u6c60view \u4e3a\u7a7a\uff01\uff01\uff01");
        }
        return s;
    }

    /**
     * 请求控制器获取广告.
     */
    final void requestAd()
    {
        if (this.controller != null)
        {
            this.controller.requestAd();
        }
    }

    /**
     * 控制器通知：显示关闭按钮图片.
     * @param closeButton 关闭按钮图片
     */
    final void setCloseButton(ImageView closeButton)
    {
        AdLog.debug(tag, "setCloseButton");
        try
        {
            // Any exception from removing the previous button is swallowed, so a missing old
            // button does not stop the swap.
            this.removeView(this.closeButton);
        }
        catch (Exception e)
        {
            // do nothing.
        }
        this.closeButton = closeButton;
        if (this.closeButton != null)
        {
            this.closeButton.setVisibility(VISIBLE);
        }
        if (this.closeButton != null && this.adFlipper != null)
        {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // The flipper gets id 100 so that the ALIGN_RIGHT rule can refer to it, which lines up
            // the button's right edge with the flipper's right edge.
            this.adFlipper.setId(100);
            params.addRule(RelativeLayout.ALIGN_RIGHT, 100);
            this.closeButton.setBackgroundColor(Color.TRANSPARENT);
            this.addView(closeButton, params);
        }
        else if (this.closeButton != null)
        {
            // With no flipper, the button is added without rules; a null button only removes the
            // old one.
            this.addView(closeButton);
        }
    }

    /**
     * 控制器通知：添加广告条到广告池.
     * @param adBanners 广告条
     */
    final void addAdViews(AdBanner[] adBanners)
    {
        AdLog.debug(tag, "addAdView");
        if (this.adFlipper != null && adBanners != null)
        {
            // 移除广告条
            View currentView = this.adFlipper.getCurrentView();
            // Only the banner now on screen is kept, so the next showNext animates from it into
            // the first new banner. When nothing is displayed, nothing is removed.
            if (currentView != null)
            {
                this.adFlipper.removeAllViews();
                this.adFlipper.addView(currentView);
            }
            // 添加广告条
            adCount = Math.max(adBanners.length, 2);
            for (int i = 0; i < adBanners.length; i++)
            {
                AdBanner banner = adBanners[i];
                if (banner != null)
                {
                    // Each banner gets a reference to this view before it joins the pool.
                    banner.setAdView(this);
                    this.adFlipper.addView(banner);
                }
            }
        }
        else
        {
            AdLog.error(tag,
                    (this.adFlipper == null) ? "\u5e7f\u544a\u6c60view \u4e3a\u7a7a\uff01\uff01\uff01" : "\u8981\u6dfb\u52a0\u7684view\u4e0d\u662f\u5e7f\u544a");
        }
    }

    /**
     * 控制器通知：刷新显示广告池的广告条.
     */
    final void flushView()
    {
        AdLog.debug(tag, "flushView");
        if (this.adFlipper != null)
        {
            // 清除一开始广告池产生过多的无用广告条
            if (this.adFlipper.getChildCount() > adCount)
            {
                // Drops every child before the displayed one. For example, 12 children with child
                // 7 shown leave 5, and the shown banner becomes child 0, which the next line keeps
                // displayed.
                this.adFlipper.removeViews(0, this.adFlipper.getDisplayedChild());
                this.adFlipper.setDisplayedChild(0);
            }

            AdLog.info(tag, "ad num is " + this.getAdCount());
            // 显示广告条切换动画
            int animId = Math.abs(new Random().nextInt() + 1)
                    % (this.fadeImage ? 3 : 2);
            this.adFlipper.setInAnimation(AdViews.inAnimation(animId));
            this.adFlipper.setOutAnimation(AdViews.outAnimation(animId));
            // ViewAnimator.showNext wraps from the last child back to the first, so the pool keeps
            // cycling.
            this.adFlipper.showNext();
            if (this.statusListener != null)
            {
                this.statusListener.onRefreshAd();
            }
        }
        else
        {
            AdLog.error(tag, "\u5e7f\u544a\u6c60view \u4e3a\u7a7a\uff01\uff01\uff01");
        }
    }

    /**
     * 控制器通知：清理广告池.
     */
    final void removeAllAds()
    {
        AdLog.debug(tag, "removeAllADs");
        if (this.adFlipper != null)
        {
            this.adFlipper.removeAllViews();
        }
        else
        {
            AdLog.error(tag, "\u5e7f\u544a\u6c60view \u4e3a\u7a7a\uff01\uff01\uff01");
        }
    }

    /**
     * 控制器通知：通知广告请求失败.
     */
    final void notifyFail()
    {
        // This and the other notify methods do nothing when no listener has been set.
        if (this.statusListener != null)
        {
            this.statusListener.onFail();
        }
    }

    /**
     * 控制器通知：通知广告条被点击.
     */
    final void notifyClick()
    {
        if (this.statusListener != null)
        {
            this.statusListener.onClick();
        }
    }

    /**
     * 控制器通知：通知接收到广告.
     */
    final void notifyReceiveAd()
    {
        if (this.statusListener != null)
        {
            this.statusListener.onReceiveAd();
        }
    }

    /**
     * 获取广告条视图高度.
     */
    public int getAdBarHeight()
    {
        // Both sizes come from static AdConfig, not from this view's measured size.
        return AdConfig.adBarHeight;
    }

    /**
     * 获取广告条视图宽度.
     */
    public int getAdBarWidth()
    {
        return AdConfig.adBarWidth;
    }

    /**
     * 获取错误信息.
     */
    public String getError()
    {
        String requestError = null;
        if (this.controller != null)
        {
            // Returns null when there is no controller.
            requestError = this.controller.getError();
        }
        return requestError;
    }

    /**
     * 获取广告切换过程动画效果类型[渐变or推出].
     */
    public boolean getFadeImage()
    {
        return this.fadeImage;
    }

    /**
     * 获取刷新频率.
     */
    public int getFreshInterval()
    {
        // -1 signals that there is no controller.
        int v = -1;
        if (this.controller != null)
        {
            v = this.controller.getFreshInterval();
        }
        return v;
    }

    /**
     * 获取是否启用关闭按钮配置.
     */
    public boolean getShowCloseButton()
    {
        return this.showCloseButton;
    }

    /**
     * 监听组件可见状态.
     * @param visibility 可见状态标记
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        AdLog.debug(tag, "onWindowVisibilityChanged");

        // VISIBLE starts the controller and INVISIBLE or GONE stops it; the full-screen check
        // below runs on every call either way.
        if (visibility == VISIBLE)
        {
            // 启动广告刷新定时器
            if (this.controller != null)
            {
                this.controller.start();
            }
        }
        else if (visibility == INVISIBLE || visibility == GONE)
        {
            if (this.controller != null)
            {
                // 停止广告刷新定时器
                this.controller.stop();
            }
        }

        // 显示全屏广告
        if (AdConfig.fullScreenAdEnabled && !shownOnce)
        {
            // The flag is static and is set before any other check, so only one full-screen
            // attempt is made per process, across all ADView instances, even if no ad ends up
            // shown.
            shownOnce = true;
            if (context != null && context instanceof Activity)
            {
                // The window flags from before the overlay are saved, so that HideAdHandler can
                // tell whether it must clear FLAG_FULLSCREEN again.
                this.windowFlags = ((Activity) context).getWindow().getAttributes().flags;
            }
            JSONObject config = AdConfig.getFullScreenAdConfig();
            if (config != null)
            {
                int duration = 0;
                String url = null, reportUrl = null;
                try
                {
                    // If the url is missing, the exception leaves url null and no overlay is
                    // built. If showtime fails to parse, url is kept and duration stays 0.
                    url = (String) config.get("url");
                    reportUrl = config.optString("reporturl");
                    duration = Integer.parseInt(config.getString("showtime"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // duration 不小于5秒
                if (duration < 5)
                {
                    // The duration is clamped to between 5 and 8 seconds: a showtime of 3 becomes
                    // 5, 12 becomes 8, and a failed parse (0) becomes 5.
                    duration = 5;
                }
                // duration 不大于8秒
                if (duration > 8)
                {
                    duration = 8;
                }
                if (url != null)
                {
                    byte[] data = null;
                    try
                    {
                        // Only the copy that requestFullScreenAd downloaded in the background is
                        // read here; the UI thread never waits on the network.
                        data = AdDownloader.cached(context, url);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    if (data != null)
                    {
                        // 获取当前activity的根布局view以添加开机广告
                        View contentView = null;
                        View v = this.adFlipper;
                        // The loop climbs parent by parent and stops at the ancestor whose parent
                        // is the root view. As a result, contentView is the root view itself, and
                        // the overlay is added only when that root is a FrameLayout.
                        while (true)
                        {
                            if (v.getParent() != this.getRootView())
                            {
                                v = (View) v.getParent();
                            }
                            else
                            {
                                break;
                            }
                        }
                        contentView = (View) v.getParent();

                        if (contentView instanceof FrameLayout)
                        {
                            // 如果已经有开机广告显示，则再次收到广告数据，移除上一个开机广告，使用新的.
                            if (this.timer != null)
                            {
                                // Cancels a timer left from an earlier overlay so that it cannot
                                // fire against this one.
                                this.timer.cancel();
                                this.timer.purge();
                                this.timer = null;
                            }
                            AdConfig.setFullScreenAdConfig(config);
                            ImageView adView = AdViews.createImageView(this.getContext(), data,
                                    AdConfig.fullScreenWidth, AdConfig.fullScreenHeight);
                            if (adView != null)
                            {
                                // 构建开机广告ADView
                                FrameLayout rl = new FrameLayout(this.getContext());
                                adView.setOnTouchListener(new AdTouchListener(this));
                                // Full-screen mode is forced only when the saved flags lacked it.
                                // HideAdHandler clears it under the same test, so an app that was
                                // already full-screen keeps its flag.
                                if (!AdViews.isFullScreen(this.windowFlags)
                                        && context instanceof Activity)
                                {
                                    ((Activity) context).getWindow().addFlags(
                                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                }
                                rl.addView(adView, AdViews.fullScreenParams);
                                // 开机广告上添加一个关闭按钮
                                ImageView button = AdViews.createCloseButton(this.getContext());
                                if (button != null)
                                {
                                    button.setOnClickListener(new AdClickListener(this));
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                            AdViews.defaultParams);
                                    params.gravity = Gravity.TOP | Gravity.LEFT;
                                    int d = AdViews.dipToPx(4);
                                    params.setMargins(d, d, d, d);
                                    rl.addView(button, params);
                                }
                                // 添加开机广告到根目录背景
                                ((FrameLayout) contentView).addView(rl, AdViews.fullScreenParams);
                                this.fullScreenLayout = rl;
                                this.timer = new Timer();
                                // 添加开机广告超时关闭定时器
                                this.timer.schedule(this.refreshTask, duration * 1000);
                                // 通知监听器开机广告正在显示
                                if (this.fullScreenCloseListener != null)
                                {
                                    // Passing true reports that the overlay is now showing.
                                    this.fullScreenCloseListener.fullScreenAdClose(true);
                                }
                                // 上报展示数量
                                if (reportUrl != null && reportUrl.length() > 0)
                                {
                                    AdReporter.report("2", reportUrl);
                                }
                            }
                        }
                    }
                }
            }
            if (this.fullScreenLayout == null && this.fullScreenCloseListener != null)
            {
                // No ad is shown; after a show, HideAdHandler tells false when the ad is closed.
                this.fullScreenCloseListener.fullScreenAdClose(false);
            }
        }
    }

    /**
     * 添加广告视图状态监听器，以便感应广告刷新、广告状态等变化.
     */
    public void setAdStatusListener(AdStatusListener statusListener)
    {
        this.statusListener = statusListener;
    }

    /**
     * 设置以渐变方式或推出方式呈现广告条出现过程.
     */
    public void setFadeImage(boolean fadeImage)
    {
        this.fadeImage = fadeImage;
    }

    /**
     * 设置广告刷新频率.
     */
    public void setFreshInterval(int freshInterval)
    {
        if (this.controller != null)
        {
            this.controller.setFreshInterval(freshInterval);
        }
    }

    /**
     * 设置开屏广告关闭监听器.
     */
    public void setFullScreenAdCloseListener(FullScreenAdCloseListener fullScreenCloseListener)
    {
        this.fullScreenCloseListener = fullScreenCloseListener;
    }

    /**
     * 设置是否启用广告窗口关闭按钮.
     */
    public void setShowCloseButton(boolean showCloseButton)
    {
        this.showCloseButton = showCloseButton;
    }

    /**
     * 添加上报广告状态监听器.
     * @param handler 处理监听广告状态的handler实例
     */
    public void setStateHander(Handler handler)
    {
        if (this.controller != null)
        {
            this.controller.setStateHandler(handler);
        }
    }

    /**
     * 显示开机广告.
     */
    public void showFullScreenAd()
    {
        // The flag is static. It lets the next window visibility change of any ADView build the
        // overlay, but only while shownOnce is still false.
        AdConfig.fullScreenAdEnabled = true;
        if (this.controller != null)
        {
            this.controller.requestFullScreenAd();
        }
    }
}
