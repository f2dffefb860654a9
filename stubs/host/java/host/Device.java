// The start command: a stand-in for the phone that runs the app. It starts an Activity (MainMenu, or the one named by
// -Dactivity=CLASS) under Robolectric with the display stand-in, then plays the device's part and nothing more. It
// reads commands from standard input, one a line:
//   tap X Y | down X Y | move X Y | up X Y   touches at screen pixels, sent to the Activity as MotionEvents
//   back                                      the back key
//   menu                                      an options-menu item chosen
//   wait MS                                   the app and the main looper run meanwhile
//   shot FILE                                 the screen as a PNG: the app's last posted frame, its window's views over it
//   quit
// It prints each toast the app shows. With -Ddevice.data=DIR the app's storage (files, preferences, cache) is loaded
// from DIR at the start and kept there at the end, as a phone keeps it between starts of the app.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Device {
    private static long downTime;
    private Activity activity;
    private int toasts;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String kept = System.getProperty("device.data");
        Path storage = RuntimeEnvironment.getApplication().getDataDir().toPath();
        if (kept != null && new File(kept).isDirectory()) {
            copy(new File(kept).toPath(), storage);
        }
        String name = System.getProperty("activity", "com.telrilin.shortRaceing.menus.MainMenu");
        activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        System.out.println("started " + name);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!activity.isFinishing() && (line = in.readLine()) != null) {
            String[] word = line.trim().split("\\s+");
            if (word[0].equals("quit")) {
                break;
            }
            try {
                command(word);
            } catch (RuntimeException | IOException e) {
                System.out.println("cannot do '" + line.trim() + "': " + e);
            }
            run(0);
        }
        if (activity.isFinishing()) {
            System.out.println("the app has closed");
        }
        if (kept != null) {
            copy(storage, new File(kept).toPath());
        }
    }

    private void command(String[] word) throws IOException, InterruptedException {
        switch (word[0]) {
            case "tap":
                touch(activity, MotionEvent.ACTION_DOWN, word);
                touch(activity, MotionEvent.ACTION_UP, word);
                break;
            case "down":
                touch(activity, MotionEvent.ACTION_DOWN, word);
                break;
            case "move":
                touch(activity, MotionEvent.ACTION_MOVE, word);
                break;
            case "up":
                touch(activity, MotionEvent.ACTION_UP, word);
                break;
            case "back":
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "menu":
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem());
                break;
            case "wait":
                run(Long.parseLong(word[1]));
                break;
            case "shot":
                shot(activity, new File(word[1]));
                System.out.println("shot " + word[1]);
                break;
            case "":
                break;
            default:
                System.out.println("unknown command: " + word[0]);
        }
    }

    private static void touch(Activity activity, int action, String[] word) {
        touch(activity, action, Float.parseFloat(word[1]), Float.parseFloat(word[2]));
    }

    /** A touch at screen pixels, sent to the Activity as a MotionEvent. */
    public static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private void run(long ms) throws InterruptedException {
        run(ms, this::printToasts);
    }

    /** Lets the app's threads and the main looper run for ms milliseconds of real time; each step ends with step. */
    public static void run(long ms, Runnable step) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            step.run();
            if (ms > 0) {
                Thread.sleep(10);
            }
        } while (System.currentTimeMillis() < end);
    }

    private void printToasts() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The screen as a user sees it: each surface's last posted frame, the window's views drawn over it. */
    public static void shot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(DisplayShadow.WIDTH, DisplayShadow.HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        drawSurfaces(decor, canvas);
        Bitmap views = Bitmap.createBitmap(DisplayShadow.WIDTH, DisplayShadow.HEIGHT, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(views));
        canvas.drawBitmap(views, 0, 0, null);
        try (OutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void drawSurfaces(View view, Canvas canvas) {
        if (view instanceof SurfaceView) {
            Bitmap frame = ((DisplayShadow) Shadow.extract(view)).frame();
            if (frame != null) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                canvas.drawBitmap(frame, at[0], at[1], null);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
