// Stand-in for the Kuguo ad SDK's manager (an ad service, not served by any registry): it pushes and shows no ads.
package com.tencent.ad;

import android.content.Context;

public class KuguoAdsManager {
    private static final KuguoAdsManager instance = new KuguoAdsManager();

    public static KuguoAdsManager getInstance() {
        return instance;
    }

    public void setCooId(Context context, String cooId) {
    }

    public void receivePushMessage(Context context, boolean activeUsersOnly) {
    }

    public void showKuguoSprite(Context context, int type) {
    }
}
