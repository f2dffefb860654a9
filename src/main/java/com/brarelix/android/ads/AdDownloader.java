/*
 * Fetches ad content over HTTP and keeps each download as a file in the app cache directory, named
 * from the URL's hash. download serves a repeated URL from that file, and cached only reads the
 * file. get skips the cache entirely, and read drains a stream into bytes.
 */
package com.brarelix.android.ads;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载广告内容; 下载过的内容保存在缓存目录, 下次直接读取.
 */
final class AdDownloader
{
    static byte[] download(Context context, String url) throws IOException
    {
        byte[] data = cached(context, url);
        if (data != null)
        {
            return data;
        }
        // On a miss the bytes are fetched and then written; a failed write throws even though the
        // fetch worked.
        data = get(url);
        try (FileOutputStream out = new FileOutputStream(file(context, url)))
        {
            out.write(data);
        }
        return data;
    }

    /**
     * 只读缓存, 不访问网络; 没有下载过时为null.
     */
    static byte[] cached(Context context, String url) throws IOException
    {
        File file = file(context, url);
        if (!file.exists())
        {
            return null;
        }
        try (InputStream in = new FileInputStream(file))
        {
            return read(in);
        }
    }

    private static File file(Context context, String url)
    {
        return new File(context.getCacheDir(), "ad_" + Integer.toHexString(url.hashCode()));
    }

    /**
     * 不经缓存的 HTTP GET.
     */
    static byte[] get(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            // Any response code other than 200 throws with the URL and the code, for example "...:
            // HTTP 404".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream())
            {
                return read(in);
            }
        }
        finally
        {
            // This runs on success and on failure alike.
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // The loop stops at the end of the stream, when read returns -1.
        while ((len = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
