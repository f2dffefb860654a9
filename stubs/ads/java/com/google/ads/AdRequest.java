// Stand-in for the AdMob SDK's AdRequest (an ad service, not served by any registry): it only carries the test flag.
package com.google.ads;

public class AdRequest {
    boolean testing;

    public void setTesting(boolean testing) {
        this.testing = testing;
    }
}
