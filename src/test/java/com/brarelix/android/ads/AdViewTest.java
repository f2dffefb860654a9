/*
 * Runs the example activity under Robolectric against a local ad server on port 8089, the default
 * AdConfig server, fed from stubs/ads-demo. Each test starts from fresh static state: shownOnce is
 * reset by reflection, and any changed server address is restored afterwards. Helpers start the
 * activity once, or twice so the full-screen ad fetched on the first start shows on the second.
 * Other helpers poll a condition while the device runs and tap a view by its window position. The
 * tests cover banners and clicks, the full-screen ad's report, close button and timeout, a start
 * that does not wait on the network, and the failure callback.
 */
package com.brarelix.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brarelix.android.ads.example.AdExample;

import host.AdServer;
import host.Device;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** ADView as its example lays it over an Activity, with the ad network's stand-in serving stubs/ads-demo. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    /**
     * The server address is saved so stop can restore it after tests that point AdConfig
     * elsewhere.
     */
    private final String network = AdConfig.server;
    private AdServer server;
    private ActivityController<AdExample> controller;

    @Before
    public void start() throws Exception {
        server = new AdServer(8089, new File("stubs/ads-demo"), "5");
        newProcess();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        server.stop();
        AdConfig.server = network;
    }

    /** The full-screen ad shows once a process; a new start of the app begins with it not yet shown. */
    private static void newProcess() throws Exception {
        Field shownOnce = ADView.class.getDeclaredField("shownOnce");
        shownOnce.setAccessible(true);
        shownOnce.set(null, false);
    }

    private ADView startExample() {
        controller = Robolectric.buildActivity(AdExample.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Child 0 is the label from setContentView; the ADView was added after it.
        return (ADView) content.getChildAt(1);
    }

    /** Starts the example once so that it fetches the full-screen ad, then starts it anew. */
    private ADView startExampleAgain() throws Exception {
        startExample();
        // The first start saves the full-screen config only after its image is cached, so this
        // wait covers the image too.
        until(() -> AdConfig.getFullScreenAdConfig() != null, 10000);
        controller.pause().stop().destroy();
        // The flag is cleared so the second start counts as a new process that has not yet shown
        // the full-screen ad.
        newProcess();
        ShadowToast.reset();
        return startExample();
    }

    private static void until(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The timeout uses wall-clock time, so the test fails once ms pass without the condition
        // holding.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Device.run(20, () -> { });
        }
    }

    private static void tap(Activity activity, View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // A down and an up 5 px inside the view's top-left corner, read as one tap.
        Device.touch(activity, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        Device.touch(activity, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
        Device.run(100, () -> { });
    }

    @Test
    public void bannersFromTheNetworkReachTheFlipperAndTheListener() throws Exception {
        ADView ad = startExample();
        until(() -> ShadowToast.showedToast("ad received"), 10000);
        assertTrue(ShadowToast.showedToast("ad shown"));
        assertEquals(2, ad.adFlipper.getChildCount());
        tap(controller.get(), ad.adFlipper.getCurrentView());
        assertTrue(ShadowToast.showedToast("ad clicked"));
        ad.setCloseButton(null);
    }

    @Test
    public void fullScreenAdShowsAtTheNextStartIsReportedAndGoesByItsCloseButton() throws Exception {
        ADView ad = startExampleAgain();
        assertNotNull(ad.fullScreenLayout);
        assertSame(controller.get().getWindow().getDecorView(), ad.fullScreenLayout.getParent());
        assertTrue(ShadowToast.showedToast("full-screen ad showing: true"));
        // The full-screen ad is reported with type 2, meaning shown.
        until(() -> server.reports.contains("type=2"), 10000);
        assertFalse(ShadowToast.showedToast("full-screen ad showing: false"));
        // Child 1 of the full-screen layout is its close button.
        tap(controller.get(), ((ViewGroup) ad.fullScreenLayout).getChildAt(1));
        assertEquals(null, ad.fullScreenLayout);
        assertTrue(ShadowToast.showedToast("full-screen ad showing: false"));
    }

    @Test
    public void theWindowShowsWithoutWaitingOnTheNetworkForTheFullScreenAd() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // a network that never answers: its connections wait until the socket closes
            AdConfig.server = "http://127.0.0.1:" + silent.getLocalPort();
            AdConfig.init(RuntimeEnvironment.getApplication());
            AdConfig.setFullScreenAdConfig(new JSONObject().put("url", AdConfig.server + "/fullscreen.png"));
            new Thread(() -> {
                try {
                    Thread.sleep(3000);
                    silent.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            long start = System.currentTimeMillis();
            ADView ad = startExample();
            // The saved config points at a server that holds connections open for 3 s, so a start
            // under 2 s shows the window did not wait on that download.
            assertTrue(System.currentTimeMillis() - start < 2000);
            // With its image not in the cache, the test expects no full-screen ad.
            assertEquals(null, ad.fullScreenLayout);
        }
    }

    @Test
    public void fullScreenAdGoesWhenItsShowTimeIsUp() throws Exception {
        ADView ad = startExampleAgain();
        // After 4 s the ad must still be up, and it must be gone within 3 s more.
        Device.run(4000, () -> { });
        assertNotNull(ad.fullScreenLayout);
        until(() -> ad.fullScreenLayout == null, 3000);
    }

    @Test
    public void withTheNetworkDownTheListenerHearsOfTheFailure() throws Exception {
        // Nothing listens on port 1, so every banner request fails.
        AdConfig.server = "http://127.0.0.1:1";
        ADView ad = startExample();
        until(() -> ad.getError() != null, 10000);
        until(() -> ShadowToast.showedToast("ad failed: " + ad.getError()), 1000);
        assertEquals(0, ad.adFlipper.getChildCount());
    }
}
