// Stand-in for the AdMob SDK's banner view (an ad service, not served by any registry): it fetches nothing and
// shows a plain banner-sized block with a word, so that the app's showing and hiding of its banner can be seen.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private final AdSize size;
    AdRequest request;

    public AdView(Activity activity, AdSize size, String publisherId) {
        super(activity);
        this.size = size;
        setText("AdMob");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(0xffffd54f);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (size.width * density), (int) (size.height * density));
    }
}
