// Stand-in for the device's display (Robolectric's SurfaceView has no surface): a shadow of SurfaceView whose holder
// has an 800x480 frame and gives a Canvas on an 800x480 bitmap; each posted frame becomes the one on screen. The
// holder's callbacks are told surfaceCreated and surfaceChanged when the view is attached to a window, and
// surfaceDestroyed when it is detached. Registered for every run in robolectric.properties.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

@Implements(SurfaceView.class)
public class DisplayShadow extends ShadowView {
    public static final int WIDTH = 800;
    public static final int HEIGHT = 480;

    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        holder.created = true;
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        holder.created = false;
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** As on a device, the view hierarchy shows the surface through a hole where this view is. */
    @Implementation
    public void draw(Canvas canvas) {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    /** The frame on screen: the last one the app posted, or null before the first. */
    public Bitmap frame() {
        synchronized (holder) {
            return holder.front == null ? null : holder.front.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    static class Holder implements SurfaceHolder {
        final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
        volatile boolean created;
        private Bitmap back;
        private Bitmap front;

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        /**
         * Ignored here; Android would size the surface's buffers to it.
         */
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        /**
         * Null here, unlike Android, which gives the view's Surface.
         */
        @Override public Surface getSurface() { return null; }
        /**
         * Always 800x480 here; on Android the frame follows the view's size or the fixed size.
         */
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }

        /** A canvas on the back buffer, or null while the view has no window, as a real surface gives. */
        @Override
        public synchronized Canvas lockCanvas() {
            if (!created) {
                return null;
            }
            if (back == null) {
                back = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(back);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            Bitmap posted = back;
            back = front;
            front = posted;
        }
    }
}
