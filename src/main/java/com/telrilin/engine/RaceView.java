/*
 * Runs one drag race between the player's car and an opponent as a GeneralView. The Engine calls
 * init once, then process every frame, and touchDown and touchUp on touches. init loads fonts,
 * textures and sounds, builds the hero car, and picks the opponent from a received setting, from a
 * price budget, or from a target race time found by simulated runs. process steps a stage machine
 * through track setup, revving at the start, racing, a 1.5 s finish coast and an animated prize
 * tally. Shifts and nitro are recorded with their race times so getRaceData can serialize them,
 * and setRaceData parses the same layout to replay a rival.
 */
package com.telrilin.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.Log;

import com.telrilin.shortRaceing.menus.MainMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class RaceView implements GeneralView {

    public static final int CAR_TRACK_Y = 0;

    /**
     * Screen y of the top of the road. Both road tiles, the start and finish markers and the upper
     * lane of random road details use it, and the lower lane sits 141 px further down.
     */
    public static final int ROAD_Y = 60;

    /**
     * Pixel width of the road texture. setRoad wraps the scroll offset modulo this value and
     * places the second tile almost one full length to the right, so the two tiles cover the
     * screen without a gap.
     */
    public static final int ROAD_LENGTH = 1359;

    /**
     * Screen position of the wheel-spin indicator sprite that init creates hidden and setWheelSpin
     * blinks.
     */
    public static final int WheelSpinX = 430;

    public static final int WheelSpinY = 445;

    /**
     * Screen position of the three-tile "bonusColor" indicator that setBonusColor shows or hides.
     */
    public static final int BonusX = 356;

    public static final int BonusY = 457;

    public static final int Traffic_X = 355;

    public static final int Traffic_Y = 45;

    /**
     * Action codes kept in Point.x of the recorded action lists and written as one byte by
     * getRaceData. process maps each received code back to nextGear, previosGear or useNitro on
     * the online opponent, so sender and receiver must agree on these values.
     */
    private static final int ACTION_TYPE_DOWN = 1;

    private static final int ACTION_TYPE_UP = 0;

    private static final int ACTION_TYPE_NITRO = 2;

    /**
     * Screen y of the dashboard panel sprite that sits under the tachometer and buttons.
     */
    public static final int PanelY = 298;

    /**
     * Position of the two-tile nitro button, which is added only for cars that report nitro.
     */
    public static final int NitroX = 0;

    public static final int NitroY = 380;

    public static final int GearHeight = 87;

    /**
     * Position of the two-tile shift-up button. Tile 0 is idle and tile 1 is pressed.
     */
    public static final int GearUPX = 580;

    public static final int GearUPY = 360;

    /**
     * Position of the shift-down button, laid out like the shift-up button.
     */
    public static final int GearDownX = 104;

    public static final int GearDownY = 360;

    public final static int GearWidth = 120;

    public final static int PERFECT_RACE_BONUS = 100;

    /**
     * Cash credited in setStage when the car reports a start bonus other than Car.GOOD_BONUS.
     */
    public final static int PERFECT_START_BONUS = 50;

    /**
     * Cash per perfect upshift, multiplied by perfectShifts in the result tally.
     */
    public final static int PERFECT_SHIFTS_BONUS = 25;

    /**
     * Cash credited when the car's start bonus equals Car.GOOD_BONUS.
     */
    public final static int GOOD_START_BONUS = 25;

    /**
     * Cash per good upshift, multiplied by goodShifts in the result tally.
     */
    public final static int GOOD_SHIFTS_BONUS = 15;

    /**
     * Stage values must stay in this order: process draws the speed and gear HUD only while stage
     * is below STAGE_SHOW_RESULT, and process starts in STAGE_PREPARE_TRACK for exactly one frame.
     */
    public static final int STAGE_PREPARE_TRACK = -1;

    public static final int STAGE_POWER = 0;

    public static final int STAGE_RACE = 1;

    public static final int STAGE_FINISH = 2;

    public static final int STAGE_SHOW_RESULT = 3;

    /**
     * Position of the power button. The pulsing "poweranimation" overlay is placed 2 px left of
     * and 6 px above it.
     */
    public static final int PowerX = 680;

    public static final int PowerY = 190;

    /**
     * Thresholds in ms of totalTime. power() advances powerSubstage by one for each threshold
     * passed, at most one per frame, until all three are passed.
     */
    private static final int[] POWER_START_TIME = new int[]{1000, 2000, 3000};

    /**
     * Right-most screen x the hero car may take once setCarsPosition centres the view on both
     * cars.
     */
    public static final int carLeftPosition = 422;

    /**
     * Zoom factor for all metre-to-pixel conversions: the screen spans 12 * multyCoef metres, so
     * at 1 a metre is width / 12 pixels (about 66.7 px at 800 wide).
     */
    static float multyCoef = 1F;
    /**
     * в мс
     */
    static final long SpinTime = 150;
    /**
     * Index of the player's car, copied from the listener's selected car setting in init.
     */
    public static int carIndexPlayer;
    public static int carIndexOpponent;
    /**
     * Larger of the two car widths in pixels. It is added in metersToScreen and is used to line up
     * the fronts of cars of different widths.
     */
    static float maxWidth;

    /**
     * Stays null if looking up the system vibrator service throws in initVibrator.
     */
    private Vibrator _vibrator;
    Typeface italicFont, electrotomeFont;
    Car heroCar;
    Car opponentCar;
    Sprite girl;
    ViewListener listener;
    boolean weAreWinner;
    /**
     * Only setRaceData sets this. It turns on the replay of rival actions in process and the
     * sending of this race's data from the result screen.
     */
    boolean onlineOpponent = false; // для проверки была ли принята информация онлайн оппонента
    /**
     * Start RPM read by setRaceData. init copies it into the opponent car when onlineOpponent is
     * set.
     */
    int onlineStartRPM = 0;
    /**
     * Stays -1 for ordinary races. A value of 0 or above makes a win call Options.beatBoss with
     * this level.
     */
    int bossLevel = -1;
    /**
     * process, touchDown and touchUp do nothing until init has finished loading everything and
     * sets this.
     */
    boolean initDone = false;
    /**
     * Duration in ms of every race-stage frame, appended by race().
     */
    ArrayList<Integer> ticks = new ArrayList<>();
    /**
     * Texture names that addRoadElement picks from at random. Each one must be a texture loaded in
     * init.
     */
    String[] roadDetails = new String[]{"crack1", "crack2", "crack3", "spot", "wire1", "wire2"};
    /**
     * Pending bonus pop-ups that processBonus draws and scrolls upward each frame.
     */
    ArrayList<BonusText> bonuses = new ArrayList<>();
    /**
     * Race time at which the wheel-spin sprite was last shown, used to space out the blinks.
     */
    float lastSpinTime = 0;
    /**
     * Result-screen texts that showResult re-adds every frame, because process clears all texts
     * each frame.
     */
    ArrayList<Text> constantTexts = new ArrayList<>();
    /**
     * Result-screen lines, each paired with the tally amount at which it becomes visible.
     */
    ArrayList<TextAndValue> incomingTexts = new ArrayList<>();
    /**
     * Prize tally shown on the result screen. It grows from 0 to maxWinings over resultAdvertTime
     * ms.
     */
    float winings = 0;
    int maxWinings = 10;
    int respectWon = 0;
    /**
     * Time in ms the tally takes to count up from 0 to maxWinings.
     */
    int resultAdvertTime = 5000;
    /**
     * Sprites anchored to road positions in metres. setRoad repositions them every frame.
     */
    ArrayList<RoadElement> roadElements = new ArrayList<>();
    /**
     * Extra x offset for each car so that its front lines up with the wider car. With widths 300
     * and 260 the offsets are 0 and 40.
     */
    float car1PositionModX = 0;
    float car2PositionModX = 0;
    /**
     * Hero distance in metres that must be passed before addRoadElement spawns the next
     * decoration.
     */
    float nextRoadElement = 0;
    /**
     * Spacing unit in metres for random road details. A new detail lands one to two units ahead of
     * the hero.
     */
    int roadElementX = 20;
    int roadElementY = 150;
    Random random = new Random();
    float oldRPM = 0;
    float fps = 0;
    float minFps = 100;
    float maxFps = 0;
    /**
     * Captured from the hero's RPM at the moment STAGE_RACE begins.
     */
    private int startRPM = 0; // для записи в ghost и потом выслать соперику, 
    /**
     * Actions the player makes during the race, in the order they were made. getRaceData
     * serializes them.
     */
    private ArrayList<Point> raceActions = new ArrayList<Point>();
    /**
     * Rival actions decoded by setRaceData. process removes each one as it is replayed.
     */
    private ArrayList<Point> onlineRaceActions = new ArrayList<Point>();
    // должны быть парой. x-тип действия (ACTION_TYPE_*),
    // y-время совершения действия (ghost time)
    private int distance = 400; // дистанция гонки в метрах
    /**
     * Engine sprite names for the HUD buttons. Touch tests and tile changes look the sprites up by
     * these names.
     */
    private String gearButtonDown = "gearButtonDown", gearButtonUP = "gearButtonUP", powerButton = "powerButton",

    nitroButton = "nitroButton", traffic_manager = "traffic_manager";
    /**
     * Cash added to the tally only when the player wins.
     */
    public int raceWinBonus = 300;
    public int raceWinRespectBonus = 0;
    /**
     * When set before init, the opponent is built directly from this setting instead of being
     * searched for.
     */
    public CarSetting opponentCarSetting = null;
    /**
     * Budget for getOpponentCarByPrice. A value of 0 makes init match the opponent by target race
     * time instead.
     */
    public int opponentCarPrice = 0;
    /**
     * Target opponent race time in seconds, passed to getOpponentCar, which converts it to
     * milliseconds.
     */
    public float difficulty = 100;
    /**
     * Counts of good, perfect and all upshifts, filled in touchDown and turned into cash and a
     * ratio on the result screen.
     */
    private int goodShifts = 0;

    private int perfectShifts = 0;

    private int totalShifts = 0;

    /**
     * Start cash, 0, GOOD_START_BONUS or PERFECT_START_BONUS, decided when STAGE_RACE begins.
     */
    private int startBonus = 0;

    /**
     * Current STAGE_* value. setStage changes it and runs that stage's one-time setup.
     */
    private int stage = STAGE_PREPARE_TRACK;

    /**
     * Number of POWER_START_TIME thresholds totalTime has passed, from 0 to 3.
     */
    private int powerSubstage = 0;

    /**
     * True from a touch on the power button until the next touch-up during the power stage. While
     * it is true the engine revs up.
     */
    boolean powerPressed = false;

    /**
     * Cleared by the first downshift. After that, upshifts still count toward the totals but no
     * longer add pop-ups.
     */
    boolean allowBonus = true;
    /**
     * Set after every shift or nitro press and cleared on touch-up in the race stage, so one touch
     * shifts at most once.
     */
    boolean waitForUp = false;
    /**
     * bestSpeed is the hero's highest wheel speed in the race, and delta is the hero's pixel lead
     * while both cars are drawn at absolute positions.
     */
    float bestPower = 0, bestSpeed = 0, delta = 0;

    /**
     * Sum of frame times since init finished, used for the power substages.
     */
    long totalTime = 0;

    /**
     * Race-stage time in ms. finishTime counts up after the hero crosses the line, and the results
     * appear at 1500.
     */
    long raceTime = 0;

    long finishTime = 0;

    boolean needToRemoveTraficSprites = false;

    /**
     * Picks a random car whose base price is within carPrice and whose fully upgraded price
     * reaches at least 90% of it, then buys random affordable upgrades until none fits. Each index
     * is tried once per round. If a whole round finds no match, the budget drops by 10% and a new
     * round starts. With a budget of 10000, a car with base 8000 and a maxed price of 12000
     * qualifies, because 12000 >= 9000.
     */
    public Car getOpponentCarByPrice(Engine engine, int carPrice) throws IOException {
        boolean[] triedCars = new boolean[listener.getAllCars().size()];
        int counter = 0;

        // Six upgrade slots at level 6, used to measure a car's fully upgraded price.
        int[] arrayMAX = new int[6];
        arrayMAX[0] = 6;
        arrayMAX[1] = 6;
        arrayMAX[2] = 6;
        arrayMAX[3] = 6;
        arrayMAX[4] = 6;
        arrayMAX[5] = 6;

        Car raceCar = null;

        while (true) {
            // Every index has been tried this round. The compound assignment truncates to int, so
            // 10000 becomes 9000, then 8100, and the tried flags reset.
            if (counter == listener.getAllCars().size()) {
                // попробовать на 10% меньше бабоса)
                carPrice *= 0.9F;
                triedCars = new boolean[listener.getAllCars().size()];
                counter = 0;
            } else {
                int index = random.nextInt(listener.getAllCars().size());

                if (!triedCars[index]) {
                    counter++;

                    triedCars[index] = true;

                    Car raceCarTmp;
                    {
                        raceCarTmp = listener.getCar(engine, index);

                        // Cars whose base price already exceeds the budget are skipped, as are
                        // cars whose fully upgraded price stays under 90% of it.
                        if (raceCarTmp.getPrice() > carPrice) { // машина дороже - не интересна
                            continue;
                        }

                        // проверяем максимальное апнутое
                        raceCarTmp.setUpgrades(arrayMAX);
                        if (raceCarTmp.getCarTotalPrice() < carPrice * 0.9F) { // нету такой
                            continue;
                        }
                    }

                    // машина которую нашли
                    raceCarTmp = listener.getCar(engine, index);

                    // набираем улучшуху
                    int[] OppUpgradeArray = raceCarTmp.getUpgradeArray();
                    // The car is fetched again before upgrades are bought, instead of reusing the
                    // instance that was just given the maxed array. Upgrade prices are then
                    // computed from its base price.
                    final int basePrice = raceCarTmp.getPrice();
                    // нынешняя цена машины с  улучшухой
                    int carTotalPrice = basePrice;
                    // Each pass stores, for every slot below level 6, the money that would be left
                    // if its next level were bought; the value is -1 for maxed slots. For a budget
                    // of 10000, a current total of 8000 and a next level costing 1500, 500 is
                    // left, so that slot is affordable.
                    while (true) {
                        boolean anyAffordable = false;
                        final int[] tmpUpg = new int[OppUpgradeArray.length];

                        for (int i = 0; i < tmpUpg.length; i++) {
                            tmpUpg[i] = -1;

                            if (OppUpgradeArray[i] < 6) {
                                int upgradesTotalPrice = (int) Upgrade.getPrice(basePrice, i, OppUpgradeArray[i] + 1);
                                tmpUpg[i] = carPrice - upgradesTotalPrice - carTotalPrice;
                                if (tmpUpg[i] >= 0) {
                                    anyAffordable = true;
                                }
                            }
                        }
                        // No slot can be afforded, so the accumulated levels are applied to a car
                        // freshly created with createCar(engine, false, true), logged, and
                        // returned.
                        if (!anyAffordable) {
                            raceCar = listener.getCar(engine, index);
                            raceCar.createCar(engine, false, true);
                            raceCar.setUpgrades(OppUpgradeArray);
                            Log.w("", "getOpponentCarByPrice " + raceCar.getCarName());
                            Log.w("", "getOpponentCarByPrice " + carPrice);
                            Log.w("", "getOpponentCarByPrice " + carTotalPrice);
                            for (int i = 0; i < OppUpgradeArray.length; i++) {
                                Log.w("", "getOpponentCarByPrice " + OppUpgradeArray[i]);
                            }
                            
                            return raceCar;
                        }

                        int upgTmp = -1;

                        // случайное улучшение из тех, на которые хватает денег
                        do {
                            // This loop ends because anyAffordable guarantees at least one entry
                            // of 0 or more.
                            upgTmp = random.nextInt(tmpUpg.length);
                        } while (tmpUpg[upgTmp] < 0);

                        OppUpgradeArray[upgTmp]++;
                        // The new total is the budget minus what is left. In the example above,
                        // 10000 - 500 gives 9500, which is the old total plus that level's price.
                        carTotalPrice = carPrice - tmpUpg[upgTmp];
                    }
                }
            }
        }

    }

    /**
     * Finds an opponent that can match a target time over distance. The car must be level 0, and
     * its run with no upgrades must not be faster than the target while its fully upgraded run
     * must not be slower. If no car qualifies, a random index is taken. All six slots then start
     * at an interpolated level, and the greedy loop below adjusts single slots. raceTimeF is in
     * seconds and is compared in milliseconds.
     */
    public Car getOpponentCar(Engine engine, float raceTimeF, int distance) throws IOException {
        // For example, 12.5 s becomes 12500 ms.
        int raceTime = (int) (raceTimeF * 1000);
        boolean[] triedCars = new boolean[listener.getAllCars().size()];
        int carIndexTmp;
        int[] carUpgrades;
        Car car;
        {
            int counter = 0;

            // These keep the timings of the last car that reached each timing run, or 1 if no car
            // reached it.
            float currentTime_0 = 1;
            float currentTime_6 = 1;

            carUpgrades = new int[6];

            // Six zero levels, used for the "no upgrades" timing run.
            int[] arrayMIN = new int[6];

            int[] arrayMAX = new int[6];
            arrayMAX[0] = 6;
            arrayMAX[1] = 6;
            arrayMAX[2] = 6;
            arrayMAX[3] = 6;
            arrayMAX[4] = 6;
            arrayMAX[5] = 6;

            while (true) {
                if (counter == listener.getAllCars().size()) {
                    // подходящей машины не нашлось - берём случайную
                    carIndexTmp = random.nextInt(listener.getAllCars().size());
                    break;
                } else {
                    int index = random.nextInt(listener.getAllCars().size());

                    Car raceCarTmp;

                    if (!triedCars[index]) {
                        counter++;

                        triedCars[index] = true;

                        {
                            raceCarTmp = listener.getCar(engine, index);

                            // Cars with a level above 0 are excluded from time matching.
                            if (raceCarTmp.getCarLevel() > 0) {
                                continue;
                            }

                            // минимизируем
                            raceCarTmp.createCar();
                            carUpgrades = arrayMIN;
                            raceCarTmp.setUpgrades(carUpgrades);

                            // это сколько он по нулям проедет
                            currentTime_0 = getRaceTime(engine, distance, raceCarTmp);

                            // A car that is faster than the target even with no upgrades cannot be
                            // slowed enough, so it is skipped.
                            if (currentTime_0 < raceTime) {
                                continue;
                            }
                        }

                        {
                            raceCarTmp = listener.getCar(engine, index);
                            raceCarTmp.createCar();

                            carUpgrades = arrayMAX;
                            raceCarTmp.setUpgrades(carUpgrades);

                            currentTime_6 = getRaceTime(engine, distance, raceCarTmp);

                            // A car that is slower than the target even with every upgrade maxed
                            // cannot catch up, so it is skipped.
                            if (currentTime_6 > raceTime) {
                                continue;
                            }
                        }

                        // машина которую нашли
                        carIndexTmp = index;

                        break;
                    }
                }
            }

            // считаем ближайший результат к заданному
            int upgCoef = (int) ((currentTime_0 - raceTime) / (currentTime_0 - currentTime_6) * 6);
            // upgCoef interpolates linearly between the two timings and truncates. With t0 =
            // 14000, t6 = 11000 and a target of 12500, it gives 1500 / 3000 * 6 = 3. It is then
            // clamped to 0..6.
            if (upgCoef < 0) {
                upgCoef = 0;
            }

            if (upgCoef > 6) {
                upgCoef = 6;
            }

            carUpgrades = new int[6];
            carUpgrades[0] = upgCoef;
            carUpgrades[1] = upgCoef;
            carUpgrades[2] = upgCoef;
            carUpgrades[3] = upgCoef;
            carUpgrades[4] = upgCoef;
            carUpgrades[5] = upgCoef;

            car = listener.getCar(engine, carIndexTmp);
            car.createCar();
            car.setUpgrades(carUpgrades);

        }

        // getRaceTime moves the car until it reaches the distance, so this instance is only used
        // for timing, and the car returned at the end is fetched again.
        float currentTime = getRaceTime(engine, distance, car);

        // A car slower than the target gets upgrades raised, a faster one lowered.
        boolean up = currentTime > raceTime;

        // Greedy step. Each pass tries moving every single upgrade one level in the direction
        // given by up, staying within 0..6. It applies the step that moves the time most towards
        // the target, and stops once the target is reached or when no step moves it.
        while (up ? currentTime > raceTime : currentTime < raceTime) {
            // Each entry starts at -1, which marks a slot that is not a candidate. Only positive
            // gains can replace the current best, which starts at slot 0.
            float[] differences = new float[6];
            int maxDifferencePosition = 0;

            for (int z = 0; z < carUpgrades.length; z++) {
                differences[z] = -1;
                boolean isNull = false;

                // The candidate check depends on direction: a slot cannot go below 0 when lowering
                // or above 6 when raising.
                if (!up) {
                    if (carUpgrades[z] <= 0) {
                        isNull = true;
                    } else {
                        isNull = false;
                    }
                }

                if (up) {
                    if (carUpgrades[z] >= 6) {
                        isNull = true;
                    } else {
                        isNull = false;
                    }
                }

                if (!isNull) {
                    // Each candidate is timed on a copy of the levels, so carUpgrades changes only
                    // when a step is chosen.
                    int[] tmpUpg = new int[6];
                    tmpUpg[0] = carUpgrades[0];
                    tmpUpg[1] = carUpgrades[1];
                    tmpUpg[2] = carUpgrades[2];
                    tmpUpg[3] = carUpgrades[3];
                    tmpUpg[4] = carUpgrades[4];
                    tmpUpg[5] = carUpgrades[5];

                    if (up) {
                        tmpUpg[z]++;
                    } else {
                        tmpUpg[z]--;
                    }

                    {
                        Car raceCarTmp;
                        {
                            raceCarTmp = listener.getCar(engine, carIndexTmp);
                            raceCarTmp.createCar();
                            raceCarTmp.setUpgrades(tmpUpg);

                        }
                        // The gain is always measured toward the target. Raising counts the time
                        // saved and lowering counts the time added, so a larger value is a bigger
                        // step in the wanted direction.
                        if (up) {
                            differences[z] = currentTime - getRaceTime(engine, distance, raceCarTmp);
                        } else {
                            differences[z] = getRaceTime(engine, distance, raceCarTmp)

                                    - currentTime;
                        }
                    }
                }

                if (differences[z] > 0) {
                    if (differences[maxDifferencePosition] < differences[z]) {
                        maxDifferencePosition = z;
                    }

                }
            }
            // находим макс улучшуху
            {

                // Every candidate still at -1 or below means no single step is possible in this
                // direction, so the search stops.
                if (differences[maxDifferencePosition] < 0) {
                    break;
                }

                if (up) {
                    carUpgrades[maxDifferencePosition]++;
                    // currentTime is updated from the measured gain instead of being re-run. For
                    // example, with a current time of 13000 and a 300 ms gain from slot 2, it
                    // becomes 12700, and the loop continues while it is still above 12500.
                    currentTime -= differences[maxDifferencePosition];
                } else {
                    carUpgrades[maxDifferencePosition]--;
                    currentTime += differences[maxDifferencePosition];
                }
            }
        }

        // The returned car is built with createCar(engine, false, true), as for a racing opponent,
        // rather than with the plain createCar() used for the timing runs.
        Car car2 = listener.getCar(engine, carIndexTmp);

        car2.createCar(engine, false, true);
        car2.setUpgrades(carUpgrades);

        return car2;
    }

    /**
     * Advances the car in fixed 10 ms steps until its x reaches distance, then returns the car's
     * own race time. The car is left at the finish, so callers use a throwaway instance.
     */
    public float getRaceTime(Engine engine, int distance, Car car) {

        while (car.x < distance) {

            car.move(engine, 10);

        }

        return car.getRaceTime();
    }

    /**
     * Without nitro the nitro button sprite is never added in prepareTrack, so the touch test is
     * skipped.
     */
    private boolean isNitroPressed(Engine engine, float x, float y) {
        if (!heroCar.hasNitro()) {
            return false;
        }

        return engine.isTouched(nitroButton, x, y);
    }

    /**
     * While waitForUp is set, gear touches are ignored until the finger is lifted.
     */
    private boolean isGearUpPressed(Engine engine, float x, float y) {
        if (waitForUp) {
            return false;
        }

        {
            return engine.isTouched(gearButtonUP, x, y);
        }
    }

    /**
     * While the wheels spin, the sprite is shown at most once per SpinTime of race time and hidden
     * on the frames in between, which makes it blink. If it is shown at 1000 ms, it stays hidden
     * until race time passes 1150.
     */
    private void setWheelSpin(Engine engine) {
        if (heroCar.isSpining()) {
            if (lastSpinTime + SpinTime > heroCar.getRaceTime()) {
                engine.hideSprite("wheelSpin");
            } else {
                lastSpinTime = heroCar.getRaceTime();
                engine.showSprite("wheelSpin");
            }

        } else {
            engine.hideSprite("wheelSpin");
        }
    }

    private boolean isNextButtonPressed(Engine engine, float x, float y) {
        return engine.isTouched("nextButton", x, y);
    }

    private boolean isPowerPressed(Engine engine, float x, float y) {
        {
            return engine.isTouched(powerButton, x, y);
        }
    }

    /**
     * Uses the same waitForUp guard as the gear-up test.
     */
    private boolean isGearDownPressed(Engine engine, float x, float y) {
        if (waitForUp) {
            return false;
        }

        {
            return engine.isTouched(gearButtonDown, x, y);
        }
    }

    /**
     * Switches stage and runs that stage's one-time entry work. It is called from prepareTrack for
     * POWER, from the girl animation's end for RACE, from race() for FINISH and from finish() for
     * SHOW_RESULT.
     */
    private void setStage(Engine engine, int stage) {
        this.stage = stage;

        switch (stage) {
            case STAGE_POWER:
                // The power-button pulse plays frames 0, 1, 2, 1, 0 at 100 ms each. Its handler
                // restarts the pulse every time it ends, until the girl's start animation has
                // begun.
                engine.getSprite("poweranimation").animateCustomFrames(new int[]{0, 1, 2, 1, 0}, 100, false);
                engine.getSprite("poweranimation").setAnimationHandler(new AnimationHandler() {

                    @Override
                    public void finished(Sprite source) {
                        if (!girl.animationStarted) {
                            // power up
                            source.animateCustomFrames(new int[]{0, 1, 2, 1, 0}, 100, false);
                        }
                    }
                });
                System.gc();
                break;

            case STAGE_RACE:
                // The RPM held at launch is kept so getRaceData can send it, and setRaceData
                // restores it on the rival's side.
                startRPM = (int) heroCar.RPM;

                engine.hideSprite(powerButton);

                needToRemoveTraficSprites = true;

                raceTime = 0;

                // This local holds the car's start-bonus code, while this.startBonus holds the
                // cash. The pop-up stores the code, which processBonus turns into a sign tile.
                int startBonus = heroCar.getStartBonus();
                {
                    if (startBonus > 0) {
                        if (startBonus == Car.GOOD_BONUS) {// good start
                            this.startBonus = GOOD_START_BONUS;
                        } else { // perfect start
                            this.startBonus = PERFECT_START_BONUS;
                        }

                        BonusText newBonus = new BonusText();
                        newBonus.type = 0;
                        newBonus.text = "start";
                        newBonus.value = startBonus;
                        newBonus.yPosition = 200;

                        bonuses.add(newBonus);
                    }
                }

                SoundManager.playSound(SoundManager.SND_TIRES, true);

                break;

            case STAGE_FINISH:
                // Restarts the 1500 ms coast timer that finish() checks.
                finishTime = 0;
                break;

            case STAGE_SHOW_RESULT:
                // Before the summary, the opponent is fast-forwarded in 20 ms steps, so its race
                // time over distance is defined even if it had not crossed yet.
                SoundManager.stopAll();

                // finish opponent:
                while (opponentCar.x < distance) {
                    opponentCar.move(engine, 20);
                }

                int iterations = 0;

                // finish player:
                Car bestCar;
                {
                    // A fresh car of the hero's type and upgrades is run to the distance using
                    // move alone, giving a reference time for the player's driving. If building it
                    // throws, the break leaves the switch and the summary setup is skipped.
                    Car cartmp = null;

                    try {
                        cartmp = listener.getCar(engine, heroCar.getType());
                        cartmp.createCar(engine, false, true);
                        cartmp.setUpgrades(heroCar.getUpgradeArray());
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;

                    }

                    while (cartmp.x < distance) {

                        cartmp.move(engine, 20);

                        iterations++;
                    }

                    bestCar = cartmp;
                }

                // evening opponent and player times coeficient
                engine.clearSprites();

                // All race sprites were cleared above. timeCoef is reference time / player time:
                // with a reference of 12000 and a player time of 12600 it is about 0.952, and it
                // drives the base prize and the stars.
                float timeCoef;
                {
                    float playerraceTime = heroCar.getRaceTime(distance);

                    float bestPlayerTime = bestCar.getRaceTime(distance);

                    timeCoef = bestPlayerTime / playerraceTime;
                }

                engine.addSprite("summary", "summary", 0, 0).setLayer(3);

                int opponentColor;

                {

                    // A tie counts as a win because the comparison is >=. The winner's time line
                    // uses the highlight colour and the other line uses white.
                    weAreWinner = opponentCar.getRaceTime(distance) >= heroCar.getRaceTime(distance);

                    if (weAreWinner) {
                        opponentColor = Color.WHITE;
                    } else {
                        opponentColor = 0xffffeec5;
                    }
                }

                int playerTextColor;

                {
                    if (weAreWinner) {
                        playerTextColor = 0xffffeec5;
                    } else {
                        playerTextColor = Color.WHITE;
                    }
                }

                // The title text is replaced when the player lost.
                Text winningRaceTitle = new Text("你赢了！", 50, 135);

                if (!weAreWinner) {
                    winningRaceTitle = new Text("你输了！", 50, 135);
                }

                winningRaceTitle.setOwnPaint(35, Color.BLACK, Align.LEFT, electrotomeFont);
                constantTexts.add(winningRaceTitle);
                {
                    Text cashText = new Text("现金收入", 440, 135);
                    cashText.setOwnPaint(35, Color.BLACK, Align.LEFT, electrotomeFont);
                    constantTexts.add(cashText);

                    Text playerText;
                    {
                        // Race times are divided by 1000 and shown with three decimals, so 12345
                        // becomes "12.345 s".
                        playerText = new Text(String.format("%.3f s", heroCar.getRaceTime(distance) / 1000f), 350, 180);
                        playerText.setOwnPaint(30, playerTextColor, Align.RIGHT, electrotomeFont);
                    }
                    constantTexts.add(playerText);

                    Text oponnentText;
                    {
                        oponnentText = new Text(String.format("%.3f s", opponentCar.getRaceTime(distance) / 1000f), 350,
                                220);
                        oponnentText.setOwnPaint(30, opponentColor, Align.RIGHT, electrotomeFont);
                    }

                    constantTexts.add(oponnentText);
                }

                {
                    Text maxSpeed;
                    {
                        maxSpeed = new Text("最高时速:", 55, 260);
                        maxSpeed.setOwnPaint(28, Color.WHITE, Align.LEFT, electrotomeFont);
                    }

                    constantTexts.add(maxSpeed);

                    Text speedValue;
                    {
                        speedValue = new Text(String.format("%1$d MPH", (int) heroCar.getMaxSpeed()), 352, 260);
                        speedValue.setOwnPaint(28, Color.WHITE, Align.RIGHT, electrotomeFont);
                    }

                    constantTexts.add(speedValue);
                }

                {
                    Text p_0_60;
                    {
                        p_0_60 = new Text("0-60:", 55, 285);
                        p_0_60.setOwnPaint(28, Color.WHITE, Align.LEFT, electrotomeFont);
                    }

                    constantTexts.add(p_0_60);

                    Text p_0_60_value;
                    {
                        p_0_60_value = new Text(String.format("%.2f s", heroCar.getFrom0to60Time() / 1000f), 352, 285);
                        p_0_60_value.setOwnPaint(28, Color.WHITE, Align.RIGHT, electrotomeFont);
                    }

                    constantTexts.add(p_0_60_value);
                }

                {
                    Text p_0_100;
                    {
                        p_0_100 = new Text("0-100:", 55, 310);
                        p_0_100.setOwnPaint(28, Color.WHITE, Align.LEFT, electrotomeFont);
                    }

                    constantTexts.add(p_0_100);

                    Text p_0_100_value;
                    {
                        p_0_100_value = new Text(String.format("%.2f s", heroCar.getFrom0to100Time() / 1000f), 352,
                                310);
                        p_0_100_value.setOwnPaint(28, Color.WHITE, Align.RIGHT, electrotomeFont);
                    }

                    constantTexts.add(p_0_100_value);
                }

                {
                    Text TimeText;
                    {
                        TimeText = new Text("1/4英里：", 55, 335);
                        TimeText.setOwnPaint(28, Color.WHITE, Align.LEFT, electrotomeFont);
                    }

                    constantTexts.add(TimeText);

                    Text TimeTextValue;
                    {
                        TimeTextValue = new Text(String.format("%.2f s", heroCar.getTime400m() / 1000f), 352, 335);

                        TimeTextValue.setOwnPaint(28, Color.WHITE, Align.RIGHT, electrotomeFont);
                    }

                    constantTexts.add(TimeTextValue);
                }

                {
                    Text newGearText;
                    {
                        newGearText = new Text("完美换挡:", 55, 360);

                        newGearText.setOwnPaint(28, Color.WHITE, Align.LEFT, electrotomeFont);
                    }

                    constantTexts.add(newGearText);

                    Text newGearValue;
                    {
                        // Shown as the count of perfect upshifts over all upshifts, for example
                        // "2/5".
                        newGearValue = new Text(perfectShifts + "/" + totalShifts, 352, 360);

                        newGearValue.setOwnPaint(28, Color.WHITE, Align.RIGHT, electrotomeFont);
                    }
                    constantTexts.add(newGearValue);
                }

                {
                    Text scoreText;
                    {
                        scoreText = new Text("比赛评分:", 55, 385);

                        scoreText.setOwnPaint(28, Color.WHITE, Align.LEFT, electrotomeFont);
                    }

                    constantTexts.add(scoreText);
                }

                {
                    Text prizeText;
                    {
                        prizeText = new Text("比赛奖金:", 440, 200);

                        prizeText.setOwnPaint(28, Color.WHITE, Align.LEFT, electrotomeFont);
                    }

                    // Each line's switchValue is the running total reached before its amount. A
                    // label uses the total before its component is added and the amount line uses
                    // the total after it, so the tally reveals labels and amounts in order.
                    incomingTexts.add(new TextAndValue(prizeText, 0));
                }

                // The base prize grows with the square of timeCoef and is truncated, so 0.95 gives
                // (int) 90.25 = 90. With a good start (25), two perfect shifts (50), one good
                // shift (15) and a win (300), the total becomes 90, 115, 165, 180 and then 480.
                int price = (int) (100 * timeCoef * timeCoef);
                {

                    Text prizeValue;
                    {
                        prizeValue = new Text("+$" + price, 740, 200);

                        prizeValue.setOwnPaint(28, Color.WHITE, Align.RIGHT, electrotomeFont);

                    }
                    incomingTexts.add(new TextAndValue(prizeValue, price));
                }

                {
                    Text good_start_text;
                    {
                        good_start_text = new Text("冲刺奖金:", 440, 225);

                        good_start_text.setOwnPaint(28, Color.WHITE, Align.LEFT, electrotomeFont);
                    }

                    incomingTexts.add(new TextAndValue(good_start_text, price));

                }

                price += this.startBonus;
                {

                    Text prizeValue;
                    {
                        prizeValue = new Text("+$" + this.startBonus, 740, 225);

                        prizeValue.setOwnPaint(28, Color.WHITE, Align.RIGHT, electrotomeFont);
                    }

                    incomingTexts.add(new TextAndValue(prizeValue, price));
                }

                {
                    Text perfectShiftText;
                    {
                        perfectShiftText = new Text("完美换挡:", 440, 250);

                        perfectShiftText.setOwnPaint(28, Color.WHITE, Align.LEFT, electrotomeFont);
                    }

                    incomingTexts.add(new TextAndValue(perfectShiftText, price));
                }

                price += perfectShifts * PERFECT_SHIFTS_BONUS;
                {
                    Text prizeValue;
                    {
                        prizeValue = new Text("+$" + PERFECT_SHIFTS_BONUS * perfectShifts, 740, 250);

                        prizeValue.setOwnPaint(28, Color.WHITE, Align.RIGHT, electrotomeFont);
                    }
                    incomingTexts.add(new TextAndValue(prizeValue, price));
                }

                {
                    Text goodShiftprice;
                    {
                        goodShiftprice = new Text("优秀换挡:", 440, 275);
                        goodShiftprice.setOwnPaint(28, Color.WHITE, Align.LEFT, electrotomeFont);
                    }

                    incomingTexts.add(new TextAndValue(goodShiftprice, price));
                }

                price += goodShifts * GOOD_SHIFTS_BONUS;
                {
                    Text prizeValue;
                    {
                        prizeValue = new Text("+$" + GOOD_SHIFTS_BONUS * goodShifts, 740, 275);
                        prizeValue.setOwnPaint(28, Color.WHITE, Align.RIGHT, electrotomeFont);
                    }

                    incomingTexts.add(new TextAndValue(prizeValue, price));
                }

                {
                    Text prizeText;
                    {
                        prizeText = new Text("比赛奖金:", 440, 300);

                        prizeText.setOwnPaint(28, Color.WHITE, Align.LEFT, electrotomeFont);
                    }
                    incomingTexts.add(new TextAndValue(prizeText, price));
                }

                int racePrice = weAreWinner ? raceWinBonus : 0;
                price += racePrice;
                {
                    Text prizeValue;
                    {
                        prizeValue = new Text("+$" + racePrice, 740, 300);
                        prizeValue.setOwnPaint(28, Color.WHITE, Align.RIGHT, electrotomeFont);
                    }

                    incomingTexts.add(new TextAndValue(prizeValue, price));
                }

                // The final running total becomes the target of the tally animation.
                maxWinings = price;

                if (weAreWinner) {
                    // Respect is granted only on a win. Its lines carry threshold 0, but they sit
                    // after the last cash line, so they appear only once the tally reaches
                    // maxWinings.
                    respectWon = raceWinRespectBonus;
                    {
                        if (raceWinRespectBonus > 0) {
                            Text respectText;
                            {
                                respectText = new Text("游戏分获得:", 440, 330);
                                respectText.setOwnPaint(32, 0xffd9891b, Align.LEFT, electrotomeFont);
                            }

                            incomingTexts.add(new TextAndValue(respectText, 0));

                            Text respectValue;
                            {
                                respectValue = new Text("+" + raceWinRespectBonus, 740, 330);
                                respectValue.setOwnPaint(32, 0xffd9891b, Align.RIGHT, electrotomeFont);
                            }
                            incomingTexts.add(new TextAndValue(respectValue, 0));
                        }
                    }
                }

                // The hero is drawn above the opponent, both at quarter scale.
                addMiniCar(engine, "opponentCar", 55, 200, 0.25F, opponentCar);

                addMiniCar(engine, "heroCar", 55, 160, 0.25F, heroCar);

                // Three stars, minus one below 0.995, minus one below 0.95, and minus one more
                // below 0.9 only on a loss. So 0.93 gives one star whatever the result, 0.85 with
                // a loss gives none, and 0.85 with a win gives one.
                int starsCount = 3;

                {
                    if (timeCoef < 0.995) {
                        starsCount--;
                    }

                    if (timeCoef < 0.95F) {
                        starsCount--;
                    }

                    if (timeCoef < 0.9F && !weAreWinner) {
                        starsCount--;
                    }

                }

                {
                    Sprite star;
                    // Lit stars come first and dark stars fill the rest of the three, named star0
                    // to star2 at 30 px spacing.
                    for (int i = 0; i < starsCount; i++) {
                        star = engine.addSprite("star" + i, "starL", 270 + i * 30, 365);
                        star.setLayer(14);
                    }

                    for (int i = starsCount; i < 3; i++) {
                        star = engine.addSprite("star" + i, "starD", 270 + i * 30, 365);
                        star.setLayer(14);
                    }
                }

                {
                    Sprite sprite = engine.addSprite("divider", "divider", 400, 100);
                    sprite.setAlignHorisontal(Sprite.ALIGN_HORISONTAL_CENTER);
                    sprite.setLayer(14);
                }

                {
                    Sprite sprite = engine.addSprite("race_result", "race_result", 680, 20);
                    sprite.setAlignHorisontal(Sprite.ALIGN_HORISONTAL_CENTER);
                    sprite.setLayer(14);

                }

                break;
        }

    }

    /**
     * Draws a scaled car with its two wheel disks placed at the car's disk offsets times koef,
     * plus a highlight at the first disk's y. With koef 0.25 and disk1.x = 200, the disk lands 50
     * px right of x. Sprite names are prefixed with carSpriteName so that two mini cars do not
     * clash.
     */
    private void addMiniCar(Engine engine, String carSpriteName, int x, int y, float koef, Car car) {
        String textureName = car.getCarName();

        Sprite sprite = engine.addSprite(carSpriteName, textureName, x, y);
        sprite.setLayer(13);
        sprite.setScaleIndex(koef);
        {

            Sprite sprite2 = engine.addSprite(carSpriteName + "1_Disk1", textureName + "_Disk",
                    x + car.disk1.x * koef, y + car.disk1.y * koef);
            sprite2.setLayer(14);

        }

        {

            Sprite sprite2 = engine.addSprite(carSpriteName + "1_Disk2", textureName + "_Disk",
                    x + car.disk2.x * koef, y + car.disk2.y * koef);
            sprite2.setLayer(14);

        }

        engine.getSprite(carSpriteName + "1_Disk1").setScaleIndex(koef);
        engine.getSprite(carSpriteName + "1_Disk2").setScaleIndex(koef);

        // The highlight goes on layer 12, below the car body (13) and the disks (14).
        Sprite sprite2 = engine.addSprite(carSpriteName + "highlight",
                "highlight",
                x,
                engine.getSprite(carSpriteName + "1_Disk1").getY());
        sprite2.setLayer(12);

    }

    /**
     * Runs every frame of the result stage and re-adds every text, because process clears texts
     * first. The tally grows by time * maxWinings / resultAdvertTime. With a maximum of 480 and 16
     * ms frames, that is 1.536 per frame, reaching the maximum after 5000 ms.
     */
    private void showResult(Engine engine, long time) {
        {
            Iterator<Text> iteriator = constantTexts.iterator();
            while (iteriator.hasNext()) {
                engine.addText(iteriator.next());
            }
        }
        {
            Iterator<TextAndValue> iteriator = incomingTexts.iterator();
            while (iteriator.hasNext()) {
                TextAndValue textAndValue = iteriator.next();
                engine.addText(textAndValue.text);
                // A line is drawn before its threshold is tested, so the first line above the
                // tally is still shown. At a tally of 100, the lines up to and including the start
                // amount (threshold 115) are visible.
                if (textAndValue.switchValue > (int) winings) {
                    break;
                }
            }
        }
        {

            Text prizeText;
            {
                prizeText = new Text("总奖金:", 440, 385);
                prizeText.setOwnPaint(28, Color.WHITE, Align.LEFT, electrotomeFont);
            }

            engine.addText(prizeText);

            Text priceText;
            {
                priceText = new Text("$" + (int) winings, 740, 385);
                priceText.setOwnPaint(28, Color.WHITE, Align.RIGHT, electrotomeFont);
            }

            engine.addText(priceText);
        }

        winings += (float) time * maxWinings / resultAdvertTime;

        // The next button is added once, checked by a lookup of the sprite, and the tally is
        // clamped so the shown total stops at maxWinings.
        if (winings > maxWinings) {
            Sprite s = engine.getSprite("nextButton");
            if (s == null) {
                Sprite sprite = engine.addSprite("nextButton", "nextButton", 660, 415);
                sprite.setLayer(14);
            }

            winings = maxWinings;
        }

    }

    /**
     * Runs on the single STAGE_PREPARE_TRACK frame. It builds the HUD, road, markers and cars,
     * then enters STAGE_POWER, so it is not run again.
     */
    private void prepareTrack(Engine engine) {

        engine.addSprite(gearButtonUP, "shiftUp", GearUPX, GearUPY).setTiles(2, 1);
        engine.getSprite(gearButtonUP).setTileIndex(0);

        engine.addSprite(gearButtonDown, "shiftDown", GearDownX, GearDownY).setTiles(2, 1);
        engine.getSprite(gearButtonDown).setTileIndex(0);

        if (heroCar.hasNitro()) {
            engine.addSprite(nitroButton, "nitroButtons", NitroX, NitroY).setTiles(2, 1);
        }
        engine.addSprite("panel", "panel", 0, PanelY).setLayer(4);
        engine.addSprite("tachometer", "tachometer", 290, 348).setLayer(6);

        engine.addSprite("arrow", "arrow", 290, 448).setLayer(7);

        engine.addSprite(powerButton, powerButton, PowerX, PowerY);

        engine.addSprite("race_track", "race_track", 5, 5);

        engine.addSprite("car1", "car1", 0, 8).setLayer(12);
        engine.addSprite("car2", "car2", 0, 8).setLayer(12);

        engine.addSprite("road1", "road", 0, ROAD_Y).setLayer(2);
        engine.addSprite("road2", "road", ROAD_LENGTH - 1, ROAD_Y).setLayer(2);

        // maxWidth must be set before the first RoadElement is built, because each constructor
        // calls move, and move uses metersToScreen, which adds maxWidth.
        float width1 = heroCar.getCarWidth(engine), width2 = opponentCar.getCarWidth(engine);

        maxWidth = width1 > width2 ? width1 : width2;

        // Start and finish markers are anchored at 0 m and at distance metres on the road.
        roadElements.add(new RoadElement(engine, "start", ROAD_Y, 0));
        roadElements.add(new RoadElement(engine, "finish", ROAD_Y, distance));

        car1PositionModX = maxWidth - width1;
        car2PositionModX = maxWidth - width2;

        opponentCar.setCarPosition(engine, car2PositionModX, 0);
        heroCar.setCarPosition(engine, car1PositionModX, 0);

        engine.addSprite("advert1", "advert", 0, 0).setLayer(4);
        engine.addSprite("advert2", "advert", 0, 0).setLayer(4);

        // Road tiles and adverts are placed before the first frame is drawn.
        setRoad(engine);

        {
            // The power pulse is queued with addSpriteLater; setStage(STAGE_POWER) below then
            // animates it by name.
            Sprite sprite = new Sprite(engine.getTexture("poweranimation"), PowerX - 2, PowerY - 6);
            sprite.setTiles(3, 1);
            engine.addSpriteLater(sprite, "poweranimation");
        }

        {
            girl = new Sprite(engine.getTexture("girl"), 0, 0);
            girl.setLayer(10);
            girl.setTiles(4, 3);
            // The girl sprite is anchored at 20 m with y -1 and scrolls with the road. Her
            // animation is started from touchDown.
            roadElements.add(new RoadElement(engine, girl, "girl", 20, -1));
        }

        setStage(engine, STAGE_POWER);
    }

    private void addRoadElement(Engine engine) {
        if (heroCar.x > nextRoadElement) {
            // элементы не появятся ближе чем через два roadElementX
            nextRoadElement = heroCar.x + roadElementX * 2;

            // With roadElementX = 20 and the hero at 55 m, the next spawn is allowed after 95 m.
            // This element lands somewhere from 75 to 94 m, in the upper or lower lane.
            int type = random.nextInt(roadDetails.length);

            int y = random.nextBoolean() ? ROAD_Y : ROAD_Y + 141;

            float x = heroCar.x + random.nextInt(roadElementX) + roadElementX;

            roadElements.add(new RoadElement(engine, roadDetails[type], y, x));
        }
    }

    /**
     * After the hero crosses, both cars keep moving or braking for 1500 ms before the results. The
     * camera and road follow them during that time.
     */
    private void finish(Engine engine, long time) {

        finishTime += time;

        // The early return makes sure the result setup in setStage runs once, before any further
        // movement.
        if (finishTime >= 1500) {

            setStage(engine, STAGE_SHOW_RESULT);
            return;
        }

        if (opponentCar.x >= distance) {
            opponentCar.stop(engine, time);
        } else {
            opponentCar.move(engine, time);
        }

        if (heroCar.x >= distance) {
            heroCar.stop(engine, time);
        } else {
            heroCar.move(engine, time);
        }

        // Pixel positions from the full gap between the cars. Drawing goes through setCarsPosition
        // below.
        float heroX = (multyCoef * 3.5F + heroCar.x - opponentCar.x) / 12 / multyCoef * 800;
        float oponentX = (multyCoef * 3.5F - heroCar.x + opponentCar.x) / 12 / multyCoef * 800 + delta;

        setArrowRotation(engine);

        if (heroX > carLeftPosition) {
            oponentX = 222 + 200 * heroCar.mWheelSpeed / bestSpeed;

        }

        setCarsPosition(engine, time);

        setRoad(engine);

        processBonus(engine, time);

    }

    /**
     * Each power-stage frame revs up while the button is held and lets the revs fall when it is
     * released. It also updates the needle and the start-bonus colour, and keeps both cars on the
     * line.
     */
    private void power(Engine engine, long time) {

        if (powerPressed) {
            heroCar.powerUp(time);
        } else {
            heroCar.powerDown(time);
        }

        setArrowRotation(engine);

        if (POWER_START_TIME.length > powerSubstage) {
            if (POWER_START_TIME[powerSubstage] < totalTime) {
                powerSubstage++;
            }
        }
        setBonusColor(engine, heroCar.getStartBonus());

        opponentCar.setCarPosition(engine, car2PositionModX, 0);
        heroCar.setCarPosition(engine, car1PositionModX, 0);
    }

    /**
     * The needle angle is a coefficient times RPM / MAX_RPM. The coefficient is 150 plus jitter:
     * Java's % keeps the sign, so the jitter is -3..3 at the limiter and -1..1 otherwise. Half of
     * max RPM gives about 75 degrees.
     */
    private void setArrowRotation(Engine engine) {

        int degreeCoef = 150;

        if (heroCar.MAX_RPM == heroCar.RPM) {
            degreeCoef += (random.nextInt() % 4);
        } else {
            degreeCoef += (random.nextInt() % 2);
        }

        oldRPM = heroCar.RPM;

        engine.getSprite("arrow").rotateCenter = false;
        // The needle pivots about a fixed point in the arrow texture instead of its centre.
        engine.getSprite("arrow").rotationCenter = new Point(113, 14);
        engine.getSprite("arrow").rotationDegree = degreeCoef * heroCar.RPM / heroCar.MAX_RPM;
    }

    /**
     * Scrolls the background relative to a point 8 m behind the hero. Java's % keeps the sign, so
     * the road offset stays within one tile width and the second tile follows it, 2 px short of a
     * full length.
     */
    private void setRoad(Engine engine) {
        float roadX = metersToScreen(engine, -8);
        {

            float x = roadX % ROAD_LENGTH;
            engine.getSprite("road1").setXY(x, ROAD_Y);

            engine.getSprite("road2").setXY(x + ROAD_LENGTH - 2, ROAD_Y);

        }

        {

            // Adverts repeat every 1600 px, with the second copy 1580 px to the right of the
            // first.
            float x = roadX % 1600;

            engine.getSprite("advert1").setXY(x, 0);
            engine.getSprite("advert2").setXY(x + 1580, 0);

        }

        {

            // Each element is re-placed from its metre position, and elements more than 800 px off
            // the left edge are removed.
            for (Iterator iterator = roadElements.iterator(); iterator.hasNext();) {
                RoadElement element = (RoadElement) iterator.next();

                element.move(engine);
            }

        }

    }

    /**
     * The indicator is hidden first and shown for any non-zero code. Code -1 uses tile 1, 1 uses
     * tile 2 and 2 uses tile 0, while 0 leaves it hidden.
     */
    private void setBonusColor(Engine engine, int bonus) {

        engine.hideSprite("bonusColor");

        if (bonus != 0) {
            engine.showSprite("bonusColor");
        }

        switch (bonus) {
            case -1: // bad
                engine.getSprite("bonusColor").setTileIndex(1);
                break;

            case 1: // good
                engine.getSprite("bonusColor").setTileIndex(2);
                break;

            case 0: // neutral
                break;

            case 2:
                engine.getSprite("bonusColor").setTileIndex(0);
                break;

            default:
                break;
        }
    }

    /**
     * All pop-ups share one "bonus" sprite, created on demand, so the last entry in the list
     * decides its tile and position each frame. Entries rise by time / 5 px, integer division, so
     * a 16 ms frame moves them 3 px.
     */
    private void processBonus(Engine engine, long time) {

        Iterator<BonusText> iteriator = bonuses.iterator();
        while (iteriator.hasNext()) {
            BonusText bonus = iteriator.next();
            {
                if (engine.getSprite("bonus") == null) {
                    Sprite bonusSprite = engine.addSprite("bonus", "signs", 187, bonus.yPosition);
                    bonusSprite.setLayer(14);

                    bonusSprite.setTiles(1, 4);
                }

                // Type 1 is an upshift: value 2 gives tile 2 and anything else tile 1. Type 0 is
                // the start: value 2 gives tile 0 and anything else tile 3.
                switch (bonus.type) {

                    case 1: // gear shift

                        if (bonus.value == 2) {
                            engine.getSprite("bonus").setTileIndex(2);
                        } else {
                            engine.getSprite("bonus").setTileIndex(1);
                        }
                        break;

                    case 0: // start power

                        if (bonus.value == 2) {
                            engine.getSprite("bonus").setTileIndex(0);
                        } else {
                            engine.getSprite("bonus").setTileIndex(3);
                        }

                        break;
                }

            }

            bonus.yPosition -= time / 5;

            engine.getSprite("bonus").setXY(187, bonus.yPosition);

        }

    }

    /**
     * One race frame. Bookkeeping and the needle come first. Once the hero reaches distance the
     * stage switches to FINISH and returns before any movement; otherwise both cars move and the
     * camera, road, minimap and shift indicator update.
     */
    private void race(Engine engine, long time) {
        ticks.add((int) time);

        addRoadElement(engine);

        setWheelSpin(engine);

        processBonus(engine, time);
        raceTime += time;
        setArrowRotation(engine);

        if (heroCar.mWheelSpeed > bestSpeed) {
            bestSpeed = heroCar.mWheelSpeed;
        }

        if (heroCar.x >= distance) {
            setStage(engine, STAGE_FINISH);
            return;
        }

        // An opponent past the line brakes instead of moving on.
        if (opponentCar.x >= distance) {
            opponentCar.stop(engine, time);
        } else {
            opponentCar.move(engine, time);

        }

        {
            heroCar.move(engine, time);
        }

        // The camera switch point is 3.5 * multyCoef metres plus half the hero's lead. With
        // multyCoef 1, the hero at 3 m and the opponent at 2 m, the threshold is 4, so both cars
        // are still drawn at absolute positions.
        float rightOpponent = 3.5F * multyCoef;
        {

            rightOpponent += heroCar.x / 2f - opponentCar.x / 2f;
        }

        if (heroCar.x < rightOpponent) {

            // Absolute placement at 800 / 12 px per metre: 3 m becomes 200 px and 2 m becomes
            // about 133 px, which gives a delta of about 67.
            float heroX = heroCar.x * 800 / 12f / multyCoef;
            float oponentX = opponentCar.x * 800 / 12f / multyCoef;

            delta = heroX - oponentX;

            opponentCar.setCarPosition(engine, car2PositionModX + oponentX, time);

            heroCar.setCarPosition(engine, car1PositionModX + heroX, time);
        } else {
            setCarsPosition(engine, time);
        }

        setRoad(engine);

        setDistanceProgress(engine);

        setBonusColor(engine, heroCar.getAccelerationBonus());
    }

    /**
     * Centres the view on the midpoint of the two cars, drawn at 3.5 m, with each car half the gap
     * away. With the hero at 100 m and the opponent at 96 m, they are at (5.5 / 12) * 800 = 367 px
     * and 100 px. Only the hero is clamped.
     */
    private void setCarsPosition(Engine engine, long time) {
        float heroX = (multyCoef * 3.5F + heroCar.x / 2f - opponentCar.x / 2f) / 12 / multyCoef * 800;
        float oponentX = (multyCoef * 3.5F - heroCar.x / 2f + opponentCar.x / 2f) / 12 / multyCoef * 800;

        if (heroX > carLeftPosition) {
            heroX = carLeftPosition;
        } else if (heroX < 0) {
            heroX = 0;
        }

        opponentCar.setCarPosition(engine, car2PositionModX + oponentX, time);
        heroCar.setCarPosition(engine, car1PositionModX + heroX, time);
    }

    private void setDistanceProgress(Engine engine) {
        // 780 - максимум на карте будет.
        Sprite sprite = engine.getSprite("car1");
        // A car halfway through a 400 m race is drawn at 390 px on the minimap.
        sprite.setXY(heroCar.x * 780f / distance, sprite.getY());

        sprite = engine.getSprite("car2");
        sprite.setXY(opponentCar.x * 780f / distance, sprite.getY());

    }

    /**
     * Any exception from the service lookup is printed and leaves _vibrator unset.
     */
    public void initVibrator(Context context) {
        try {
            _vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Vibrates only when the vibration option is on.
     */
    public void vibrate(long milliseconds) {
        if (Options.getVibration(listener.getContext())) {
            _vibrator.vibrate(milliseconds);
        }
    }

    /**
     * Screen x of a road point given in metres, measured from the hero. At width 800 with
     * multyCoef 1, the hero at 100 m, a hero screen x of 200 and maxWidth 300, a point at 103 m
     * maps to 200 + 300 + 66.7 * 3 = 700.
     */
    public float metersToScreen(Engine engine, float length) {
        return engine.getWidth() / 12 / multyCoef * (length - heroCar.x) + maxWidth
                + (heroCar.getScreenX());
    }

    @Override
    public void process(Engine engine, long time) {

        if (onlineOpponent) { // если онлайн оппонент был получен и имеется в очереди действий
            // At most one rival action is replayed per frame: the first listed one whose time is
            // already behind the opponent's race time.
            int _ghostTime = (int) opponentCar.getRaceTime();
            int _actionId = -1;
            for (int i = 0; i < onlineRaceActions.size(); i++) {
                Point a = onlineRaceActions.get(i);
                if (a.y < _ghostTime) {
                    _actionId = i;
                    break;
                }
            }
            if (_actionId >= 0) { // если действие найдено
                switch (onlineRaceActions.get(_actionId).x) {
                    case ACTION_TYPE_UP:
                        opponentCar.nextGear();
                        break;
                    case ACTION_TYPE_DOWN:
                        opponentCar.previosGear();
                        break;
                    case ACTION_TYPE_NITRO:
                        opponentCar.useNitro(engine);
                        break;
                }
                onlineRaceActions.remove(_actionId);
            }
        }

        if (this.initDone) {
            totalTime += time;
            // All texts are cleared every frame, so the HUD and the result screen rebuild theirs
            // each time.
            engine.clearTexts();

            if (heroCar != null) {
                if (stage < STAGE_SHOW_RESULT) {
                    Text speedText = new Text("" + (int) heroCar.getSpeedInMPH(), 228, 408);

                    speedText.setOwnPaint(30, Color.argb(255, 253, 137, 50), italicFont);
                    engine.addText(speedText);

                    // currentGear is 0-based, so the display adds 1.
                    Text text = new Text("" + (heroCar.currentGear + 1), 575,
                            408);

                    text.setOwnPaint(30, Color.argb(255, 253, 137, 50), italicFont);
                    engine.addText(text);

                }
            }

            switch (stage) {
                case STAGE_PREPARE_TRACK:
                    prepareTrack(engine);
                    break;

                case STAGE_POWER:
                    power(engine, time);
                    break;

                case STAGE_RACE:
                    race(engine, time);
                    break;

                case STAGE_FINISH:
                    finish(engine, time);
                    break;

                case STAGE_SHOW_RESULT:
                    showResult(engine, time);
                    break;

            }

            // Engine pitch runs from 0.5 at idle to 2.0 at max RPM.
            SoundManager.setRate(SoundManager.SND_ENGINE, .5f + heroCar.RPM * 1.5F / heroCar.MAX_RPM);

            if (heroCar.hasTurbo()) {
                // Turbo sound starts above a third of max RPM. With max 9000 and RPM 6000, the
                // volume is 3000 / 6000 = 0.5 and the rate is 0.5 + 3000 / 9000, about 0.83.
                if (heroCar.RPM > heroCar.MAX_RPM / 3f) {
                    if (!SoundManager.isPlaying(SoundManager.SND_TURBO)) {
                        SoundManager.playSound(SoundManager.SND_TURBO, true);
                    }

                    SoundManager.setVolume(SoundManager.SND_TURBO, (heroCar.RPM - heroCar.MAX_RPM / 3f)
                            / (heroCar.MAX_RPM / 1.5F));
                    SoundManager.setRate(SoundManager.SND_TURBO, .5f + (heroCar.RPM - heroCar.MAX_RPM / 3f)
                            / heroCar.MAX_RPM);

                } else {
                    SoundManager.setVolume(SoundManager.SND_TURBO, 0);
                }
            }

            // Tyre squeal stops when the wheels grip, starts when they spin, and while playing its
            // rate tracks RPM from 0.6 to 1.2.
            if (!heroCar.isSpining() && SoundManager.isPlaying(SoundManager.SND_TIRES)) {
                SoundManager.stopSound(SoundManager.SND_TIRES);

            } else if (heroCar.isSpining()) {
                if (!SoundManager.isPlaying(SoundManager.SND_TIRES)) {
                    SoundManager.playSound(SoundManager.SND_TIRES, true);

                } else {
                    SoundManager.setRate(SoundManager.SND_TIRES, .6f + heroCar.RPM * .6F / heroCar.MAX_RPM);
                }
            }

        }

    }

    /**
     * Parses the layout written by getRaceData: a byte for the car type, six upgrade bytes, an int
     * start RPM, an int count, then count pairs of a type byte and an int race time. It must run
     * before init, which reads opponentCarSetting, onlineOpponent and onlineStartRPM. Any
     * exception returns false, and fields assigned before the failure keep their values.
     */
    public boolean setRaceData(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // получаем настройки машины
            int type = dis.read();
            // DataInputStream.read returns -1 at end of stream instead of throwing, while readInt
            // throws EOFException.
            int[] upgrades = new int[6];
            for (int i = 0; i < upgrades.length; i++) {
                upgrades[i] = dis.read();
            }
            opponentCarSetting = new CarSetting(type, upgrades);
            // начальные оберты:
            onlineStartRPM = dis.readInt();
            // инициализируем список действий оппонента
            onlineRaceActions.clear();
            int len = dis.readInt();
            for (int i = 0; i < len; i++) {
                int tmp_type = dis.read();
                int tmp_ghostTime = dis.readInt();
                onlineRaceActions.add(new Point(tmp_type, tmp_ghostTime));
            }
            onlineOpponent = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the player's car type, upgrade levels, launch RPM and recorded actions in the layout
     * setRaceData reads, and returns null if writing throws. write(int) keeps only the low 8 bits,
     * so types and levels must fit 0..255, and the reader expects exactly six upgrade bytes.
     */
    private byte[] getRaceData() {
        byte[] res = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.write(heroCar.getType()); // должны передоватся данные о машине игрока
            // и его улучшениях
            for (int i = 0; i < heroCar.getUpgradeArray().length; i++) {
                dos.write(heroCar.getUpgradeArray()[i]);
            }
            dos.writeInt(startRPM);
            dos.writeInt(raceActions.size());
            for (Point r : raceActions) {
                dos.write(r.x);
                dos.writeInt(r.y);
            }
            baos.close();
            res = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;

    }

    /**
     * In the power stage, the first touch on the power button starts revving and plays the girl's
     * 11-frame timed animation, whose end starts the race. In the race stage, the nitro button is
     * tested before the gear buttons, so one touch triggers at most one of them. On the result
     * screen, the next button reports the outcome and returns to the garage.
     */
    @Override
    public void touchDown(Engine engine, float x, float y) {
        if (this.initDone) {

            switch (stage) {
                case STAGE_POWER:
                    if (!powerPressed && isPowerPressed(engine, x, y)) {
                        powerPressed = true;

                        if (!girl.animationStarted) {
                            engine.hideSprite("poweranimation");

                            {
                                // Tiles 0 to 10 play with the listed per-frame times in ms, so the
                                // launch comes a fixed time after the first press, during which
                                // revving continues.
                                girl.animateCustomTime(0, 10, new int[]{400, 200, 100, 100, 100, 200, 700, 200, 100,
                                        100, 200}, false);
                                girl.setAnimationHandler(new AnimationHandler() {
                                    @Override
                                    public void finished(Sprite source) {
                                        source.setTileIndex(0);
                                        setStage(engine, STAGE_RACE);
                                    }
                                });
                            }
                        }
                    }

                    break;

                case STAGE_RACE:
                    if (isNitroPressed(engine, x, y)) {
                        // The action is recorded, and the button switched to its used tile, only
                        // when useNitro succeeds. waitForUp is set either way.
                        if (heroCar.useNitro(engine)) {
                            vibrate(250);
                            // записываем время действия
                            raceActions.add(new Point(ACTION_TYPE_NITRO, (int) heroCar.getRaceTime()));
                            engine.getSprite(nitroButton).setTileIndex(1);
                            SoundManager.playSound(SoundManager.SND_NITRO);
                        }

                        waitForUp = true;
                    } else if (isGearUpPressed(engine, x, y)) {
                        if (heroCar.canGearUp()) {
                            // записываем время действия
                            raceActions.add(new Point(ACTION_TYPE_UP, (int) heroCar.getRaceTime()));

                            // The shift quality is read before nextGear, so it reflects the moment
                            // of the shift.
                            totalShifts++;

                            int result = heroCar.getAccelerationBonus();

                            if (result == Car.PERFECT_BONUS) {
                                perfectShifts++;
                            } else if (result == Car.GOOD_BONUS) {
                                goodShifts++;
                            }

                            if (result > 0 && allowBonus) {
                                BonusText newBonus = new BonusText();
                                newBonus.type = 1;
                                newBonus.text = "good shift";
                                newBonus.value = result;
                                newBonus.yPosition = 200;

                                bonuses.add(newBonus);
                            }

                            SoundManager.playSound(SoundManager.SND_GEAR);

                            // The blow-off sound plays only for turbo cars shifting above 60% of
                            // max RPM.
                            if (heroCar.hasTurbo() && heroCar.RPM > heroCar.MAX_RPM * .6) {
                                SoundManager.playSound(SoundManager.SND_BOV2, false, 200);
                            }

                            heroCar.nextGear();
                            engine.getSprite(gearButtonUP).animate(1, 1, 100, false);
                            engine.getSprite(gearButtonUP).setAnimationHandler(new AnimationHandler() {

                                @Override
                                public void finished(Sprite source) {
                                    source.setTileIndex(0);
                                }

                            });

                            waitForUp = true;
                        }

                    } else if (isGearDownPressed(engine, x, y)) {

                        // The action is recorded and the button animated only when a lower gear
                        // exists.
                        if (heroCar.currentGear > 0) {

                            // записываем время действия
                            raceActions.add(new Point(ACTION_TYPE_DOWN, (int) heroCar.getRaceTime()));

                            engine.getSprite(gearButtonDown).animate(1, 1, 100, false);
                            engine.getSprite(gearButtonDown).setAnimationHandler(new AnimationHandler() {

                                @Override
                                public void finished(Sprite source) {
                                    source.setTileIndex(0);
                                }

                            });
                        }

                        heroCar.previosGear();
                        // From the first downshift on, upshifts no longer add pop-ups.
                        allowBonus = false;
                        waitForUp = true;

                        SoundManager.playSound(SoundManager.SND_GEAR);

                    }
                    break;

                case STAGE_SHOW_RESULT:

                    if (isNextButtonPressed(engine, x, y)) {
                        // отсылаем данные текущей гонки (если мы в онлайне)
                        int currentCarLevel = heroCar.getCarLevel();
                        // Race data is sent only when this race was set up from received rival
                        // data.
                        if (onlineOpponent) {
                            RacingView.sendRaceData(currentCarLevel, distance, getRaceData());
                        }

                        // The reported outcome uses the final tally and the hero's time over
                        // distance.
                        listener.raceFinished(weAreWinner, maxWinings, respectWon, distance, perfectShifts,
                                heroCar.getRaceTime(distance));

                        if (weAreWinner) {
                            if (bossLevel >= 0) {
                                Options.beatBoss(listener.getContext(), bossLevel, distance);
                            }
                        }
                        listener.setNewView(new GarageView(), true);

                        MainMenu.setAdVisisble(true);

                    }

                    break;

            }
        }

    }

    /**
     * Releasing ends revving in the power stage and re-enables the gear buttons in the race stage.
     */
    @Override
    public void touchUp(Engine engine, float x, float y) {
        if (this.initDone) {
            switch (stage) {
                case STAGE_POWER:
                    powerPressed = false;

                    break;

                case STAGE_RACE:
                    waitForUp = false;

                    break;

            }
        }

    }

    /**
     * Loads assets, builds both cars and picks the tachometer scale. initDone is set last, so
     * frames and touches are ignored until everything exists.
     */
    @Override
    public void init(Engine engine, Context context, ViewListener listener) throws Exception {
        SoundManager.init(context);

        this.listener = listener;
        initVibrator(context);

        italicFont = Typeface.createFromAsset(context.getAssets(), "digital_italic.ttf");
        electrotomeFont = Typeface.createFromAsset(context.getAssets(), "electrotome.ttf");
        engine.setLoadingImage("graphics/loading.jpg");

        engine.setBackgroundColor(Color.GRAY);

        {
            engine.addTexture("highlight", "graphics/highlight.png");
        }
         engine.addTexture("race_result", "graphics/race_result.png");

        engine.addTexture("nextButton", "graphics/next.png");
        engine.addTexture("divider", "graphics/divider.jpg");
        engine.addTexture("poweranimation", "graphics/poweranimation.png", 315, 131, Bitmap.Config.ARGB_8888);
        engine.addTexture("girl", "graphics/girl.png", 480, 523);
        engine.addTexture("shadow", "graphics/shadow.png", 275, 74);
        engine.addTexture("wheelSpin", "graphics/wheelSpin.png", 20, 24);

        engine.addTexture("crack1", "graphics/road/crack1.png", 65, 105);
        engine.addTexture("crack2", "graphics/road/crack2.png", 238, 97);
        engine.addTexture("crack3", "graphics/road/crack3.png", 254, 132);
        engine.addTexture("advert", "graphics/advert.png");
        engine.addTexture("spot", "graphics/road/spot.png", 547, 56);
        engine.addTexture("wire1", "graphics/road/wire1.png", 555, 21);
        engine.addTexture("wire2", "graphics/road/wire2.png", 426, 21);

        engine.addTexture("bonusColor", "graphics/indicators.png", 51, 16);
        engine.addTexture("signs", "graphics/signs.png", 426, 329);

        engine.addTexture("road", "graphics/road.jpg", ROAD_LENGTH, 282);

        engine.addTexture("summary", "graphics/menu_bg.jpg", 800, 480);
        engine.addTexture("panel", "graphics/panel.png", 800, 182);

        engine.addTexture("shiftDown", "graphics/shiftDown.png", 232, 125);
        engine.addTexture("shiftUp", "graphics/shiftUp.png", 232, 124);
        engine.addTexture("arrow", "graphics/arrow.png", 124, 29);
        engine.addTexture(powerButton, "graphics/powerButton.png", 103, 125);

        engine.addTexture("nitroButtons", "graphics/nitroButtons.png", 180, 87);

        engine.addTexture("car1", "graphics/mincar1.png", 14, 14);
        engine.addTexture("car2", "graphics/mincar2.png", 14, 14);
        engine.addTexture("race_track", "graphics/race_track.png", 790, 27);

        engine.addTexture("start", "graphics/start.png", 39, 276);
        engine.addTexture("finish", "graphics/finish.png", 68, 274);

        engine.addTexture("nitro", "graphics/nitro.png", 67, 87);

        engine.addTexture("starD", "graphics/starD.png", 25, 25);
        engine.addTexture("starL", "graphics/starL.png", 25, 25);

        // Indicator sprites start hidden. The bonus indicator has three tiles for setBonusColor.
        Sprite sprite = engine.addSprite("wheelSpin", "wheelSpin", WheelSpinX, WheelSpinY);
        sprite.setVisible(false);

        sprite = engine.addSprite("bonusColor", "bonusColor", BonusX, BonusY);
        sprite.setVisible(false);
        sprite.setTiles(3, 1);

        if (heroCar == null) {
            CarSetting selectedCar = listener.getSelectedCar();
            carIndexPlayer = selectedCar.idx;
            heroCar = listener.getCar(engine, carIndexPlayer);

            heroCar.createCar(engine, true, false);

            // Each Point in the selected setting gives an upgrade slot in x and its level in y.
            for (Point p : selectedCar.upgrades) {
                heroCar.setUpgrade(p.x, p.y);
            }

        } else {
            // A car given through setHeroCar is rebuilt from its type alone.
            heroCar = listener.getCar(engine, heroCar.getType());

            heroCar.createCar(engine, true, false);
        }

        // The opponent comes from a received or preset setting if one exists, otherwise from the
        // price budget, or from the difficulty time when no budget is set.
        if (opponentCarSetting == null) {
            if (opponentCarPrice == 0) {
                opponentCar = getOpponentCar(engine, difficulty, distance);
            } else {
                opponentCar = getOpponentCarByPrice(engine, opponentCarPrice);
            }

        } else {
            opponentCar = listener.getCar(engine, opponentCarSetting.idx);
            opponentCar.createCar(engine, false, !onlineOpponent);
            opponentCar.setUpgrades(opponentCarSetting.getUpgradeLevels());
            // если оппонент онлайновый устанавливаем стартовые обороты
            if (onlineOpponent) {
                // A received launch RPM replaces the opponent's own, so the replay starts from the
                // same revs.
                opponentCar.RPM = onlineStartRPM;
            }
        }

        // The first scale above the car's max RPM is chosen, so max 7200 gives 8000 and loads
        // "graphics/tachometer8.png".
        int[] tachoValues = new int[]{5000, 6000, 7000, 8000, 9000, 10000};
        int tachoValueIndex = 0;

        for (int i = 0; i < tachoValues.length; i++) {
            if ((int) heroCar.getMaxRPM() < tachoValues[i]) {
                tachoValueIndex = i;
                break;
            }
        }

        SoundManager.playSound(SoundManager.SND_ENGINE, true);

        engine.addTexture(
                "tachometer",
                "graphics/tachometer" + tachoValues[tachoValueIndex] / 1000 + ".png",
                221, 128);

        initDone = true;
    }

    /**
     * Stops every sound when the view is left.
     */
    @Override
    public void unloadView(Engine engine) {
        SoundManager.stopAll();
    }


    public int getDistance() {
        return distance;
    }

    /**
     * Must be set before init, because opponent matching and the finish marker read it then.
     */
    public void setDistance(int distance) {
        this.distance = distance;
    }

    public Car getHeroCar() {
        return heroCar;
    }

    /**
     * A car set here before init is rebuilt from its type in init.
     */
    public void setHeroCar(Car heroCar) {
        this.heroCar = heroCar;
    }

    /**
     * One result-screen line, shown once the tally reaches switchValue.
     */
    class TextAndValue {
        public Text text;
        public int switchValue;

        public TextAndValue(Text text, int switchValue) {
            super();
            this.text = text;
            this.switchValue = switchValue;
        }

    }

    /**
     * A floating bonus sign. Type 0 is the start and type 1 an upshift, and value holds the car's
     * bonus code.
     */
    class BonusText {
        public String text;
        public int value;
        public int yPosition;
        int type = 0;
    }

    /**
     * A sprite pinned to a road position in metres. Each setRoad call re-places it through
     * metersToScreen, and it is removed once it is more than 800 px off the left edge.
     */
    class RoadElement {

        private String spriteName;
        private float y, roadX;

        public RoadElement(Engine engine, Sprite sprite, String textureName, float y, float roadX) {

            this.roadX = roadX;
            this.y = y;

            // A random suffix makes the sprite name unique, so the same texture can be used by
            // several elements.
            spriteName = textureName + new Random().nextDouble();

            // This constructor takes a ready sprite, such as the animated girl, and queues it with
            // addSpriteLater.
            engine.addSpriteLater(sprite, spriteName);

            move(engine);
        }

        public RoadElement(Engine engine, String textureName, float y, float roadX) {

            this.roadX = roadX;
            this.y = y;

            spriteName = textureName + new Random().nextDouble();

            // Plain decorations get their own sprite on layer 3, under the cars.
            Sprite sprite = engine.addSprite(spriteName, textureName, 0, y);
            sprite.setLayer(3);

            move(engine);
        }

        public void move(Engine engine) {
            float mapPosition = metersToScreen(engine, roadX);
            Sprite sprite = engine.getSprite(spriteName);

            if (mapPosition < -800) {
                engine.removeSprite(spriteName);

            } else {
                sprite.setXY(mapPosition, y);
            }

        }
    }
}
