/*
 * Holds the ad settings shared across the package in static fields: the server, the publish id,
 * the banner and full-screen sizes in pixels, and the saved full-screen ad config. init must run
 * first, because it fills in the sizes and opens the preferences that the config getter and setter
 * read and write.
 */
package com.brarelix.android.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告组件配置.
 */
final class AdConfig
{
    /**
     * 广告网络地址: 系统属性 brarelix.ads.server, 默认为本机的广告服务.
     */
    static String server = System.getProperty("brarelix.ads.server", "http://127.0.0.1:8089");

    /**
     * 广告主ID.
     */
    static String publishId;

    /**
     * The banner and full-screen sizes are in pixels and are set by init from the display.
     */
    static int adBarWidth;

    static int adBarHeight;

    static int fullScreenWidth;

    static int fullScreenHeight;

    /**
     * 是否显示开机广告.
     */
    static boolean fullScreenAdEnabled = false;

    private static SharedPreferences preferences;

    static void init(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        adBarWidth = metrics.widthPixels;
        // The banner is 50 dp tall, for example 100 px at density 2.
        adBarHeight = (int) (50 * metrics.density);
        fullScreenWidth = metrics.widthPixels;
        fullScreenHeight = metrics.heightPixels;
        preferences = context.getSharedPreferences("brarelix_ads", Context.MODE_PRIVATE);
    }

    /**
     * 开机广告配置(url, reporturl, showtime), 保存到下次启动时显示; 没有时为null.
     */
    static JSONObject getFullScreenAdConfig()
    {
        // The config is stored as JSON text; unreadable text reads as no config, the same as a
        // missing entry.
        String config = preferences.getString("fullScreenAd", null);
        try
        {
            return config == null ? null : new JSONObject(config);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    static void setFullScreenAdConfig(JSONObject config)
    {
        // commit writes before it returns, so the config is on disk when this call ends.
        preferences.edit().putString("fullScreenAd", config.toString()).commit();
    }
}
