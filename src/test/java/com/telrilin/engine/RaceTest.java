/*
 * Plays one boss race from the race menu with a fully upgraded car at 400 m. It checks the win,
 * the nitro use and the sounds on the summary, then, after the garage opens, the cash, respect,
 * statistics and boss level that were saved.
 */
package com.telrilin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;

import com.telrilin.shortRaceing.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A whole race, as a user drives it from the race menu. */
@RunWith(RobolectricTestRunner.class)
public class RaceTest {
    @Test
    public void bossRaceFromLaunchToSummarySavesTheResultAndMarksTheBoss() throws Exception {
        Phone phone = new Phone();
        phone.await(MainMenuView.class);
        RacingView game = phone.racingView();
        Context context = game.getContext();
        game.playerCars.add(new CarSetting(RacingView.CAR_TYPE_GUMPERT_APOLLO_SPORT, 6));
        game.setSelectedCar(RacingView.CAR_TYPE_GUMPERT_APOLLO_SPORT);
        Options.setBooleanOption(context, "distance400Selected", true);
        phone.tap("main_menu_button0");
        phone.await(RaceMenuView.class);
        phone.tap("listitem3");
        phone.tap("nextButton");
        RaceView race = phone.await(RaceView.class);
        // A fresh game has beaten no boss, so this race is against boss 0.
        assertEquals(0, race.bossLevel);

        Field poolField = SoundManager.class.getDeclaredField("mSoundPool");
        poolField.setAccessible(true);
        // The static pool may still be null when the race screen is up, so the test waits for it
        // before reading what it played.
        phone.until(() -> Phone.getStatic(poolField) != null);
        SoundPool pool = (SoundPool) Phone.getStatic(poolField);
        phone.drive(race);
        assertTrue(race.weAreWinner);
        // drive fires the nitro in second gear, and that uses it up.
        assertFalse(race.heroCar.nitroAvailable);
        // SoundManager drops a sound asked for within 100 ms of the last one, so any of the race's sounds will do
        boolean played = false;
        for (int sound : new int[] {R.raw.tires_1, R.raw.gearchange, R.raw.nitro, R.raw.bov10, R.raw.turbo}) {
            played |= shadowOf(pool).wasResourcePlayed(sound);
        }
        assertTrue(played);

        // Read here, before the summary is left, so that the garage's cash can be checked as this
        // sum plus the race's winnings.
        int cash = game.getPlayerCash();
        phone.tap("nextButton");
        phone.await(GarageView.class);
        PlayerStatistic statistic = game.getPlayerStatistic();
        assertEquals(cash + race.maxWinings, game.getPlayerCash());
        assertEquals(10, game.getPlayerRespectPoints());
        assertEquals(1, statistic.totalRaces);
        assertEquals(1, statistic.wonRaces);
        assertEquals(400, statistic.totalMeters);
        // The saved best time must equal the hero's own 400 m time exactly.
        assertEquals(race.heroCar.getRaceTime(400), statistic.best400mTime, 0f);
        assertEquals(Phone.get(race, "perfectShifts"), statistic.perfectShifts);
        // Beating boss 0 makes 1 the first unbeaten boss at 400 m.
        assertEquals(1, Options.getBossLevel(context, 400));
        phone.close();
    }
}
