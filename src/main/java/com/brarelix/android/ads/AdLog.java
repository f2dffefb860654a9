/*
 * Routes the package's log lines to android.util.Log at debug, info or error level, under the
 * caller's tag.
 */
package com.brarelix.android.ads;

import android.util.Log;

/**
 * 广告组件日志.
 */
final class AdLog
{
    static void debug(String tag, String text)
    {
        Log.d(tag, text);
    }

    static void info(String tag, String text)
    {
        Log.i(tag, text);
    }

    static void error(String tag, String text)
    {
        Log.e(tag, text);
    }
}
