/*
 * Checks the game's rules on cars built from the RacingView table, with no engine or with a bare
 * 800 by 480 one: price levels, upgrade prices and effects, launch bonus, AI launch and tuning,
 * boss progress, and the saving of car settings and race results. Race times come from
 * RaceView.getRaceTime on a freshly created car. They are in milliseconds, and the tuning test
 * compares them with targets from the race menu's difficulty coefficients.
 */
package com.telrilin.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.SurfaceView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the game's jobs rest on: prices, levels, upgrades, launch bonus, bosses, and what is saved. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new game for each test, on the application context whose stored results the restart in the
     * last test reads back.
     */
    private final RacingView game = new RacingView(context);

    @Test
    public void carLevelsFollowThePriceThresholds() {
        // Level 0 runs up to and including 25000, and 25001 is already level 1. 50000 is still
        // level 1, and a very high price stops at 9.
        assertEquals(0, Car.getCarLevel(25000));
        assertEquals(1, Car.getCarLevel(25001));
        assertEquals(1, Car.getCarLevel(50000));
        assertEquals(9, Car.getCarLevel(9999999));
        assertEquals(25000, Car.getCarLevelMaxPrice(0));
    }

    @Test
    public void totalPriceChargesOnlyLevelsAboveTheDefaults() throws IOException {
        Car supra = game.getCar(null, RacingView.CAR_TYPE_TOYOTA_SUPRA);
        // The Supra comes with turbo at level 2, so its stock total is its bare price. Raising
        // turbo to 3 adds the price of that one level.
        assertEquals(2, supra.getUpgradeArray()[Upgrade.TURBO_UPGRADE]);
        assertEquals(supra.getPrice(), supra.getCarTotalPrice());
        supra.setUpgrade(Upgrade.TURBO_UPGRADE, 3);
        assertEquals(supra.getPrice() + (int) Upgrade.getPrice(supra.getPrice(), Upgrade.TURBO_UPGRADE, 3),
                supra.getCarTotalPrice());
        assertEquals(0, Car.getCarLevel(supra.getPrice()));
    }

    @Test
    public void respectPriceIsFreeUpToLevelThreeAndRoundsFromFourTenths() {
        // Up to level 3 the respect price is 0, even for a million. At level 6 the prices 14400
        // and 14300 fall on either side of a rounding step and give 15 and 14.
        assertEquals(0, Upgrade.getRespectPrice(1000000, Upgrade.ENGINE_UPGRADE, 3));
        assertEquals(15, Upgrade.getRespectPrice(14400, Upgrade.ENGINE_UPGRADE, 6));
        assertEquals(14, Upgrade.getRespectPrice(14300, Upgrade.ENGINE_UPGRADE, 6));
    }

    @Test
    public void upgradesApplyTheirEffectsOnceHoweverOftenSet() throws IOException {
        Car golf = game.getCar(null, RacingView.CAR_TYPE_GOLF_GTI);
        float stockPower = golf.getMaxPower();
        int[] top = {6, 6, 6, 6, 6, 6};
        golf.setUpgrades(top);
        float power = golf.getMaxPower();
        // Setting the same levels again must not stack. Power stays the same, weight stays at 85
        // percent, and the rev limit stays at 1.1 times the curve's last rpm, less 1.
        golf.setUpgrades(top);
        assertEquals(power, golf.getMaxPower(), 0f);
        assertTrue(power > stockPower);
        assertEquals(golf.weight * 0.85f, golf.getWeight(), 0.01f);
        assertEquals(golf.defaultPowerCurve[golf.defaultPowerCurve.length - 1].x * 1.1f - 1, golf.MAX_RPM, 1f);
    }

    @Test
    public void launchIsPerfectNearTheBestStartRpmAndGoodFurtherOff() throws IOException {
        Car golf = game.getCar(null, RacingView.CAR_TYPE_GOLF_GTI);
        int best = golf.getBestRPM4Start();
        golf.RPM = best + 200;
        // 200 rpm above the best start rpm still counts as perfect; 600 below counts only as good.
        assertEquals(Car.PERFECT_BONUS, golf.getStartBonus());
        golf.RPM = best - 600;
        assertEquals(Car.GOOD_BONUS, golf.getStartBonus());
    }

    /** The race time of a new car of that type with those upgrades. */
    private float raceTime(int type, int[] upgrades, int distance) throws IOException {
        Car car = game.getCar(null, type);
        car.createCar();
        car.setUpgrades(upgrades);
        return new RaceView().getRaceTime(null, distance, car);
    }

    private Engine engine() {
        Engine engine = new Engine(context, new SurfaceView(context).getHolder(), 800, 480);
        engine.addTexture("shadow", "graphics/shadow.png");
        return engine;
    }

    @Test
    public void aiOpponentsLaunchAtTheRpmTheirTuningRacedAndThePlayerFromIdle() throws IOException {
        Engine engine = engine();
        Car opponent = game.getCar(engine, RacingView.CAR_TYPE_GOLF_GTI);
        opponent.createCar(engine, false, true);
        Car tuned = game.getCar(null, RacingView.CAR_TYPE_GOLF_GTI);
        tuned.createCar();
        // An AI opponent starts at the same rpm as a car set up by createCar(), while the player,
        // created with the first flag set, starts at the power curve's first point.
        assertEquals(tuned.RPM, opponent.RPM, 0f);
        Car player = game.getCar(engine, RacingView.CAR_TYPE_GOLF_GTI);
        player.createCar(engine, true, false);
        assertEquals(player.powerCurve[0].x, player.RPM, 0f);
    }

    @Test
    public void opponentsTunedToTheRaceMenusTimesEndOneUpgradeStepPastTheTarget() throws IOException {
        Engine engine = engine();
        RaceMenuView menu = new RaceMenuView();
        for (int distance : new int[] {400, 800}) {
            for (int type = 0; type < 3; type++) {
                // The target in ms, from the race menu's coefficient in seconds for each of the
                // first three entries.
                float target = 1000 * (distance == 400 ? menu.difficultyKoefs400 : menu.difficultyKoefs800)[type];
                for (int seed = 0; seed < 5; seed++) {
                    RaceView race = new RaceView();
                    race.listener = game;
                    race.random = new Random(seed);
                    Car opponent = race.getOpponentCar(engine, target / 1000, distance);
                    int[] upgrades = opponent.getUpgradeArray().clone();
                    float time = raceTime(opponent.getType(), upgrades, distance);
                    // the step back over the target that the tuning took last
                    boolean crossed = time == target;
                    for (int z = 0; z < 6; z++) {
                        for (int step = -1; step <= 1; step += 2) {
                            int[] back = upgrades.clone();
                            back[z] += step;
                            if (back[z] >= 0 && back[z] <= 6) {
                                // The time counts as crossed if it hits the target exactly, or if
                                // moving any one slot a level up or down, within 0 to 6, puts the
                                // time on the other side. For example, 13.9 s under a 14.0 s
                                // target counts when one slot a level lower gives 14.1 s.
                                crossed |= (raceTime(opponent.getType(), back, distance) > target) != (time > target);
                            }
                        }
                    }
                    assertTrue(distance + " m in " + target + " ms: " + time, crossed);
                }
            }
        }
    }

    @Test
    public void theCarTableFitsTheGarageTheLevelsAndTheQuarterMile() throws IOException {
        // The table has 22 cars whose index equals their type. More than one of them is level 0,
        // each stock car runs 400 m in 10 to 20 s, and a fully upgraded car stays at level 9 or
        // below.
        assertEquals(22, game.getAllCars().size());
        int levelZero = 0;
        for (int type = 0; type < 22; type++) {
            Car car = game.getCar(null, type);
            assertEquals(type, car.getType());
            if (car.getCarLevel() == 0) {
                levelZero++;
            }
            car.createCar();
            float time = new RaceView().getRaceTime(null, 400, car) / 1000f;
            assertTrue(car.getDescription() + " 400 m in " + time, time > 10 && time < 20);
            car.setUpgrades(new int[] {6, 6, 6, 6, 6, 6});
            assertTrue(car.getCarLevel() <= 9);
        }
        assertTrue(levelZero > 1);
    }

    @Test
    public void bossLevelIsTheFirstUnbeatenBossPerDistanceUpToNine() {
        Options.beatBoss(context, 0, 400);
        Options.beatBoss(context, 2, 400);
        // Beating bosses 0 and 2 leaves 1 as the first unbeaten boss at 400 m, while 800 m keeps
        // its own count.
        assertEquals(1, Options.getBossLevel(context, 400));
        assertEquals(0, Options.getBossLevel(context, 800));
        for (int boss = 0; boss < Options.MAX_BOSS_LEVELS; boss++) {
            Options.beatBoss(context, boss, 800);
        }
        assertEquals(9, Options.getBossLevel(context, 800));
        int[] trophies = Options.getBossStatistic(context);
        // For each boss, the number of distances it was beaten at: bosses 0 and 2 at both, boss 1
        // at 800 m only.
        assertEquals(2, trophies[0]);
        assertEquals(1, trophies[1]);
        assertEquals(2, trophies[2]);
    }

    @Test
    public void carSettingUpgradesOneSlotAndRoundTripsThroughItsBytes() throws IOException {
        CarSetting setting = new CarSetting(RacingView.CAR_TYPE_BMW_M6, new int[] {1, 2, 3, 4, 5, 6});
        setting.upgrade(Upgrade.NITRO_UPGRADE);
        // The fourth slot, nitro, goes from 4 to 5, and slot 9, outside the six, changes nothing.
        setting.upgrade(9);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        setting.save(new DataOutputStream(bytes));
        CarSetting read = new CarSetting();
        read.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(RacingView.CAR_TYPE_BMW_M6, read.idx);
        assertArrayEquals(new int[] {1, 2, 3, 5, 5, 6}, read.getUpgradeLevels());
    }

    @Test
    public void resultsKeepTheBestTimePerDistanceAndComeBackFromSaveDat() {
        // The arguments as the asserts below read them are won, cash, respect, distance, perfect
        // shifts and time. For example, cash is 100+300+300+300 = 1000 on top of 15000, respect is
        // 0+5+5+5 = 15, shifts are 1+2+0+0 = 3 and meters are 3·400+800 = 2000.
        game.raceFinished(false, 100, 0, 400, 1, 15000f);
        game.raceFinished(true, 300, 5, 400, 2, 14000f);
        game.raceFinished(true, 300, 5, 400, 0, 14500f);
        game.raceFinished(true, 300, 5, 800, 0, 25000f);
        // A second RacingView on the same context must show the same totals, with the best 400 m
        // being the lowest of 15000, 14000 and 14500.
        RacingView restarted = new RacingView(context);
        PlayerStatistic statistic = restarted.getPlayerStatistic();
        assertEquals(14000f, statistic.best400mTime, 0f);
        assertEquals(25000f, statistic.best800mTime, 0f);
        assertEquals(4, statistic.totalRaces);
        assertEquals(3, statistic.wonRaces);
        assertEquals(3, statistic.perfectShifts);
        assertEquals(2000, statistic.totalMeters);
        assertEquals(15000 + 1000, restarted.getPlayerCash());
        assertEquals(15, restarted.getPlayerRespectPoints());
    }
}
