/*
 * Tests the engine's text splitting, sprite layer lists and tiled sprite drawing on an 800 by 480
 * engine with no running surface. Private steps such as addSprites and draw are called by
 * reflection. Sprites are drawn onto a small bitmap and judged by the colour of one pixel.
 */
package com.telrilin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's parts that every screen rests on: text lines, sprite layers and tiled, animated sprites. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Engine engine = new Engine(context, new SurfaceView(context).getHolder(), 800, 480);

    @Test
    public void textSplitsWhereACharacterIsWiderThanTheLineOrTheFirstLineTooNarrow() throws Exception {
        Paint paint = new Paint();
        paint.setTextSize(20);
        List<List<String>> lines = new ArrayList<>();
        // a split that never ends is left behind on its own thread
        Thread split = new Thread(() -> {
            // Width 5 is narrower than any character, yet joining the pieces must give back the
            // whole text.
            lines.add(engine.splitString("WW W", paint, 5, 0, ' '));
            // With the fourth argument at 95 against a width of 100, the first line is too narrow
            // for "AB", so it comes back empty and "AB" starts line two.
            lines.add(engine.splitString("AB", paint, 100, 95, ' '));
        });
        split.setDaemon(true);
        split.start();
        // The wait lasts at most 5 s; a hung split leaves fewer than two results, and the size
        // check fails.
        split.join(5000);
        assertEquals(2, lines.size());
        assertEquals("WW W", String.join("", lines.get(0)));
        assertEquals(List.of("", "AB"), lines.get(1));
    }

    private void call(String method) throws Exception {
        Method m = Engine.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(engine);
    }

    private int listed(Sprite sprite) {
        int count = 0;
        // Counts the sprite across every layer, so a copy left in an old layer shows up.
        for (ArrayList<Sprite> layer : engine.layers.values()) {
            for (Sprite s : layer) {
                count += s == sprite ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void aSpriteIsListedOnceInItsLayerFromBeforeTheFirstDrawOn() throws Exception {
        engine.clearSprites();
        engine.addSprite("car", "car", 0, 0);
        // This sprite has the same name as the one added just before, and after addSprites the
        // name lookup finds this later one.
        Sprite car = engine.addSpriteLater("car", "car", 10, 0);
        call("addSprites");
        assertSame(car, engine.getSprite("car"));

        call("draw");
        // Changing the layer between draws must move the sprite, not copy it into the new layer.
        car.setLayer(9);
        call("draw");
        assertEquals(1, listed(car));
        engine.removeSprite("car");
        assertEquals(0, listed(car));
    }

    /** A sheet of two tiles, red and blue. */
    private static Texture twoTiles() {
        Bitmap sheet = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sheet);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 10, 10, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(10, 0, 20, 10, paint);
        // The sheet is 20 by 10 px, with a red tile on the left half and a blue tile on the right.
        return new Texture(sheet, 20, 10, 1, 1);
    }

    private static int drawn(Sprite sprite) {
        Bitmap screen = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        sprite.drawSelf(new Canvas(screen), null, 1, 1);
        // Pixel (2,2) lies inside the drawn tile even at half scale, where a 10 px tile covers 5
        // px.
        return screen.getPixel(2, 2);
    }

    @Test
    public void aTiledSpriteDrawsItsFrameAtAnyScaleAndAfterAnyEarlierAnimation() {
        Sprite sprite = new Sprite(twoTiles(), 0, 0);
        sprite.setTiles(2, 1);
        // Two tiles split the sheet into two 10 px frames, and index 1 is the blue one.
        sprite.setTileIndex(1);
        sprite.setScaleIndex(0.5f);
        assertEquals(Color.BLUE, drawn(sprite));

        sprite.setScaleIndex(1);
        sprite.animateCustomFrames(new int[] {1, 1, 1}, 100000, false);
        // A plain animate after custom frames must draw its own frame 0, red; the long frame time
        // keeps the frame from moving on.
        sprite.animate(0, 0, 100000, false);
        assertEquals(Color.RED, drawn(sprite));
        sprite.animateCustomTime(0, 0, new int[] {100000}, false);
        // Likewise, after custom timings, frame 1 must draw blue.
        sprite.animate(1, 1, 100000, false);
        assertEquals(Color.BLUE, drawn(sprite));
    }
}
