/*
 * Reports in the background with a GET to the given URL plus a type parameter. The reply is
 * ignored, and a failure is only logged.
 */
package com.brarelix.android.ads;

/**
 * 上报广告状态 (type "2": 展示) 到广告的上报地址.
 */
final class AdReporter
{
    private static final String tag = AdReporter.class.getSimpleName();

    static void report(final String type, final String url)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The type is appended with & when the URL already has a query, so r?id=3 with
                    // type 2 gives r?id=3&type=2.
                    AdDownloader.get(url + (url.contains("?") ? "&" : "?") + "type=" + type);
                }
                catch (Exception e)
                {
                    AdLog.error(tag, "report failed: " + e);
                }
            }
        }).start();
    }
}
