package com.telrilin.engine;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.telrilin.shortRaceing.menus.MainMenu;

import host.Device;
import host.DisplayShadow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Plays a user's part on the game as MainMenu starts it under Robolectric and the display stand-in: taps at the
 * sprites' places and lets the game run meanwhile.
 */
class Phone {
    /**
     * setup() creates, starts and resumes the activity.
     */
    final ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
    final MainMenu activity = controller.get();
    /**
     * This is the engine of the last awaited screen. await needs a different one, so a stale
     * screen of the same type is not taken.
     */
    private Engine awaited;

    RacingView racingView() {
        return (RacingView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    GeneralView screen() {
        return racingView().view;
    }

    Engine engine() {
        return racingView().getEngine();
    }

    /** Waits until a new screen of that type is up, on its own new engine, and takes touches. */
    <T extends GeneralView> T await(Class<T> type) {
        // eventsUnlocked must be true, or taps sent right after could be lost.
        until(() -> type.isInstance(screen()) && engine() != null && engine() != awaited
                && (Boolean) get(engine(), "eventsUnlocked"));
        awaited = engine();
        return type.cast(screen());
    }

    void until(BooleanSupplier condition) {
        until(condition, 20000);
    }

    void until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // This fails the test instead of looping forever. It is checked only while the
            // condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(20);
        }
    }

    void run(long ms) {
        try {
            Device.run(ms, () -> { });
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void down(float x, float y) {
        Device.touch(activity, MotionEvent.ACTION_DOWN, x, y);
    }

    void up(float x, float y) {
        Device.touch(activity, MotionEvent.ACTION_UP, x, y);
    }

    void tap(float x, float y) {
        down(x, y);
        up(x, y);
        // The pause lets the game act on the touch before the next step reads the screen.
        run(150);
    }

    /** Taps at the sprite's centre. */
    void tap(String sprite) {
        // a screen may rebuild its sprites each frame, so the name can be missing for a moment
        Sprite[] s = new Sprite[1];
        // An array is used because the lambda can only capture effectively final locals.
        until(() -> (s[0] = engine().getSprite(sprite)) != null);
        tap(s[0].getX() + s[0].getSpriteWidth() / 2, s[0].getY() + s[0].getSpriteHeight() / 2);
    }

    /** Holds the power button until the start girl has started the race. */
    void launch(RaceView race) {
        Sprite power = engine().getSprite("powerButton");
        float x = power.getX() + 50;
        float y = power.getY() + 60;
        down(x, y);
        // The button is released only once the race clock runs.
        until(() -> race.heroCar.getRaceTime() > 0);
        up(x, y);
    }

    /**
     * Launches, shifts up near the rev limit, fires the nitro in second gear where the car has it, and waits for the
     * summary's next button.
     */
    void drive(RaceView race) {
        launch(race);
        until(() -> {
            Car hero = race.heroCar;
            // The car shifts above 97% of MAX_RPM. For example, with MAX_RPM 7000 it shifts above
            // 6790.
            if (hero.canGearUp() && hero.RPM > hero.MAX_RPM * 0.97f) {
                tap("gearButtonUP");
            }
            // currentGear counts from 0, so 1 is second gear.
            if (hero.currentGear == 1 && hero.hasNitro() && hero.nitroAvailable) {
                tap("nitroButton");
            }
            return hero.x >= race.getDistance();
        }, 120000);
        until(() -> engine().getSprite("nextButton") != null, 60000);
    }

    /** The texts on screen now. */
    List<String> texts() {
        while (true) {
            try {
                List<String> result = new ArrayList<>();
                // Copying keeps the loop off the live list. A change made during the copy is
                // caught below and the read is retried.
                for (Text text : new ArrayList<Text>((List<Text>) get(engine(), "texts"))) {
                    result.add(text.getText());
                }
                return result;
            } catch (ConcurrentModificationException e) {
                // the game thread is rebuilding them; read again
            }
        }
    }

    /** The frame on screen. */
    Bitmap frame() {
        return ((DisplayShadow) Shadow.extract(racingView())).frame();
    }

    void close() {
        // The engine is taken before the activity is torn down, so it can still be stopped
        // afterwards.
        Engine engine = engine();
        controller.pause().stop().destroy();
        if (engine != null) {
            engine.stopAndExit();
        }
        // This gives the game threads time to wind down before the next test.
        run(100);
    }

    static Object getStatic(Field field) {
        try {
            // The null receiver means this works for static fields only.
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object object, String name) {
        try {
            // getDeclaredField looks only at the object's own class. An inherited field fails here
            // as an AssertionError.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
