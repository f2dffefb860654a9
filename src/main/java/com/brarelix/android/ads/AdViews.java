/*
 * Shared view helpers for the ad package: layout params, the three banner switch animations, image
 * views built from bytes and a drawn close button. prepare must run before the animation getters
 * and dipToPx; otherwise those see null arrays or the default density of 1. Each animation and
 * each params object is a single instance returned to every caller.
 */
package com.brarelix.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * 广告组件的布局参数, 切换动画和视图.
 */
final class AdViews
{
    static final ViewGroup.LayoutParams defaultParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    static final ViewGroup.LayoutParams fullScreenParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private static float density = 1;

    /**
     * 切换动画: 0-向左推出, 1-向上推出, 2-渐变.
     */
    private static Animation[] inAnimations;

    private static Animation[] outAnimations;

    static void prepare(Context context)
    {
        density = context.getResources().getDisplayMetrics().density;
        // Index 0 slides in from the right while the old view leaves to the left, index 1 slides
        // up from below, and index 2 cross-fades. Each lasts 500 ms, and offsets are fractions of
        // the parent's size.
        inAnimations = new Animation[] { translate(1, 0, 0, 0), translate(0, 0, 1, 0), timed(new AlphaAnimation(0, 1)) };
        outAnimations = new Animation[] { translate(0, -1, 0, 0), translate(0, 0, 0, -1), timed(new AlphaAnimation(1, 0)) };
    }

    private static Animation translate(float fromX, float toX, float fromY, float toY)
    {
        return timed(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY));
    }

    private static Animation timed(Animation animation)
    {
        animation.setDuration(500);
        return animation;
    }

    static Animation inAnimation(int id)
    {
        return inAnimations[id];
    }

    static Animation outAnimation(int id)
    {
        return outAnimations[id];
    }

    static boolean isFullScreen(int windowFlags)
    {
        // Returns true when the window flags include FLAG_FULLSCREEN.
        return (windowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * @return 显示图片的视图, 缩放到 width x height; 数据不是图片时为null
     */
    static ImageView createImageView(Context context, byte[] data, int width, int height)
    {
        // Null data and undecodable bytes both end in a null result.
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null)
        {
            return null;
        }
        ImageView view = new ImageView(context);
        // The bitmap is stretched to the exact size, ignoring its aspect ratio.
        view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }

    static ImageView createCloseButton(Context context)
    {
        int width = dipToPx(56);
        int height = dipToPx(28);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xcc333333);
        // Draws a 56 by 28 dp rounded rectangle in translucent dark grey, with a corner radius of
        // a quarter of the height.
        canvas.drawRoundRect(new RectF(0, 0, width, height), height / 4f, height / 4f, paint);
        paint.setColor(Color.WHITE);
        // The text is 60% of the button's height and its baseline sits at 72%, which centres it
        // roughly on the vertical.
        paint.setTextSize(height * 0.6f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("\u5173\u95ed", width / 2f, height * 0.72f, paint);
        ImageView button = new ImageView(context);
        button.setImageBitmap(bitmap);
        return button;
    }

    static int dipToPx(int dip)
    {
        // Rounds to the nearest pixel: 28 dp at density 2.625 gives 73.5 + 0.5, so 74.
        return (int) (dip * density + 0.5f);
    }
}
