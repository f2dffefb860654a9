// Stand-in for the AdMob SDK's AdSize (an ad service, not served by any registry): the banner size only.
package com.google.ads;

public class AdSize {
    /** The standard banner, 320x50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
