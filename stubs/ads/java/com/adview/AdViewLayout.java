// Stand-in for the AdView SDK's banner layout (an ad service, not served by any registry): an empty layout that
// fetches and draws nothing.
package com.adview;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdViewLayout extends RelativeLayout {
    public AdViewLayout(Activity activity, String sdkKey) {
        super(activity);
    }
}
