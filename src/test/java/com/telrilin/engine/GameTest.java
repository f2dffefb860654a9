/*
 * Plays the game's menus through Phone. Phone starts the program at its main menu and lets tests
 * tap sprites by name or by point, wait for screens and conditions, read the shown texts and grab
 * a frame. Each test gets a new Phone and closes it afterwards. restart closes the current Phone
 * and starts another, which tests use to check what data persists. The player starts with 15000
 * cash and no car, and the tests cover the main menu, buying, selling and upgrading in the garage,
 * test drives, the race menu, settings, statistics, the back key and the ad banner.
 */
package com.telrilin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.ads.AdView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The game's menu jobs, driven by taps on MainMenu as the program starts it. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Screen points of the confirmation dialog's yes, no and single OK buttons, all on one row.
     */
    private static final float YES_X = 290, NO_X = 500, OK_X = 390, DIALOG_Y = 380;

    private Phone phone;
    private RacingView game;
    private Context context;

    @Before
    public void start() {
        // Every test begins at the main menu.
        restart();
    }

    @After
    public void stop() {
        phone.close();
    }

    private void restart() {
        if (phone != null) {
            phone.close();
        }
        phone = new Phone();
        phone.await(MainMenuView.class);
        // game and context are taken again after each restart, because each Phone brings a new
        // RacingView.
        game = phone.racingView();
        context = game.getContext();
    }

    private GarageView openGarage() {
        phone.tap("main_menu_button1");
        GarageView garage = phone.await(GarageView.class);
        // The garage is ready once it has picked a car to show.
        phone.until(() -> garage.selectedCar != null);
        return garage;
    }

    private void back() {
        // Sends a full key press, down and then up, the way the activity gets it from the hardware
        // key.
        phone.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        phone.run(100);
    }

    private static boolean hasColor(Bitmap frame, int left, int top, int right, int bottom, int color) {
        // Scans the rectangle from left and top inclusive to right and bottom exclusive for an
        // exact colour match.
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (frame.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void menuShowsCashRespectAndADeadGreyRaceButtonWithoutACar() {
        phone.run(300);
        List<String> texts = phone.texts();
        // Expects cash 15000 and respect 0 beside the four menu labels.
        assertTrue(texts.containsAll(List.of("15000", "0", "回到游戏", "我的车库", "游戏设置", "我的属性")));
        Bitmap frame = phone.frame();
        // Without a car the race button area holds grey and no white, while the area below it
        // still has white.
        assertTrue(hasColor(frame, 110, 95, 280, 140, 0xff888888));
        assertFalse(hasColor(frame, 110, 95, 280, 140, Color.WHITE));
        assertTrue(hasColor(frame, 90, 185, 260, 230, Color.WHITE));

        phone.tap("main_menu_button0");
        // Tapping the grey race button leaves the main menu in place.
        phone.run(500);
        assertTrue(phone.screen() instanceof MainMenuView);
    }

    @Test
    public void garageBuysAfterConfirmingAndSellsForThreeQuarters() {
        GarageView garage = openGarage();
        // The garage opens on the Golf GTI.
        assertEquals(RacingView.CAR_TYPE_GOLF_GTI, garage.selectedCar.getType());
        phone.tap("buy");
        // Declining the dialog buys nothing and closes it.
        phone.tap(NO_X, DIALOG_Y);
        phone.run(300);
        assertTrue(game.getPlayerCars().isEmpty());
        assertFalse(garage.showConfirmation);

        // a tap on empty space keeps the car shown
        phone.tap(600, 300);
        phone.tap("buy");
        phone.tap(YES_X, DIALOG_Y);
        phone.until(() -> !game.getPlayerCars().isEmpty());
        // The Golf costs 12000, which leaves 3000.
        assertEquals(15000 - 12000, game.getPlayerCash());
        assertEquals(RacingView.CAR_TYPE_GOLF_GTI, game.getSelectedCar().idx);
        assertEquals(1, game.getPlayerStatistic().carPurchased);
        phone.until(() -> phone.engine().getSprite("sell").isVisible());

        phone.tap("sell");
        phone.tap(YES_X, DIALOG_Y);
        phone.until(() -> game.getPlayerCars().isEmpty());
        // Selling returns three quarters of 12000, which is 9000, so cash becomes 3000 + 9000.
        assertEquals(3000 + 9000, game.getPlayerCash());
    }

    @Test
    public void garageShowsNotEnoughMoneyForACarTooDear() {
        GarageView garage = openGarage();
        // Each car's frame sprite is named "frame" plus its car name.
        phone.tap("frame" + game.getAllCars().get(RacingView.CAR_TYPE_FORD_MUSTANG).getCarName());
        phone.until(() -> garage.selectedCar.getType() == RacingView.CAR_TYPE_FORD_MUSTANG);
        phone.tap("buy");
        // The Mustang costs more than 15000, so buy shows the not-enough-money message. It is
        // closed with the OK button, and nothing changes.
        phone.until(() -> phone.texts().contains("没有足够金钱"));
        phone.tap(OK_X, DIALOG_Y);
        phone.until(() -> !phone.texts().contains("没有足够金钱"));
        assertEquals(15000, game.getPlayerCash());
        assertTrue(game.getPlayerCars().isEmpty());
    }

    @Test
    public void garageUpgradesAPartAndStopsAtLevelSix() {
        GarageView garage = openGarage();
        phone.tap("buy");
        phone.tap(YES_X, DIALOG_Y);
        phone.until(() -> phone.engine().getSprite("upgrade").isVisible());
        CarSetting golf = game.getPlayerCars().get(0);
        // Nitro is set straight to level 6, the top, so the later buy of it must be refused.
        golf.upgrades.get(Upgrade.NITRO_UPGRADE).y = 6;
        phone.tap("upgrade");
        // The upgrade stage opens on the engine part.
        phone.until(() -> garage.stage == GarageView.STAGE_UPGRADE && garage.selectedUpgrade == Upgrade.ENGINE_UPGRADE);
        phone.tap("buy");
        phone.tap(YES_X, DIALOG_Y);
        // One engine level, to 2, costs 1200: 3000 - 1200 = 1800.
        phone.until(() -> golf.getUpgradeLevels()[Upgrade.ENGINE_UPGRADE] == 2);
        assertEquals(3000 - 1200, game.getPlayerCash());
        assertEquals(1, game.getPlayerStatistic().upgradesInstalled);
        // The first bar segment changes to the filled texture.
        phone.until(() -> phone.engine().getSprite("upgrade_bar0:0").getTexture()
                == phone.engine().getTexture("upgrade_bar_filled"));

        // Taps 100 px right of frame3's left edge at y 130, which selects the maxed nitro part.
        phone.tap(phone.engine().getSprite("frame3").getX() + 100, 130);
        // The highest-level message appears for that part.
        phone.until(() -> phone.texts().contains("已达到最高级别"));
        phone.tap("buy");
        phone.tap(YES_X, DIALOG_Y);
        phone.run(300);
        // The buy is refused: the level stays 6 and cash stays 1800.
        assertEquals(6, golf.getUpgradeLevels()[Upgrade.NITRO_UPGRADE]);
        assertEquals(1800, game.getPlayerCash());
    }

    @Test
    public void testDriveRacesTheSameCarOnTheHalfMileForNoPrizeAndShiftsBothWays() {
        openGarage();
        phone.tap("test_drive");
        RaceView race = phone.await(RaceView.class);
        // A test drive runs the 800 distance with no win bonus, the player's own car against a
        // copy of it.
        assertEquals(800, race.getDistance());
        assertEquals(0, race.raceWinBonus);
        assertEquals(RacingView.CAR_TYPE_GOLF_GTI, race.heroCar.getType());
        assertEquals(RacingView.CAR_TYPE_GOLF_GTI, race.opponentCar.getType());

        phone.launch(race);
        phone.tap("gearButtonUP");
        phone.until(() -> race.heroCar.currentGear == 1);
        phone.tap("gearButtonDown");
        phone.until(() -> race.heroCar.currentGear == 0);
        // A test drive never allows a bonus.
        assertFalse(race.allowBonus);
    }

    /** From any screen back to the main menu, then into the race menu. */
    private RaceMenuView openRaceMenu() {
        if (!(phone.screen() instanceof MainMenuView)) {
            // One back press from a sub-screen returns to the main menu.
            back();
            phone.await(MainMenuView.class);
        }
        phone.tap("main_menu_button0");
        return phone.await(RaceMenuView.class);
    }

    private RaceView startRace(String raceType) {
        phone.tap(raceType);
        // Picks the race kind, and then nextButton starts the race.
        phone.tap("nextButton");
        return phone.await(RaceView.class);
    }

    @Test
    public void raceMenuRemembersItsChoicesAndStartsEachKindOfRace() {
        // Gives the player a Golf directly, skipping the garage.
        game.playerCars.add(new CarSetting(RacingView.CAR_TYPE_GOLF_GTI, 1));
        game.setSelectedCar(RacingView.CAR_TYPE_GOLF_GTI);
        RaceMenuView menu = openRaceMenu();
        // The defaults are the 800 distance and the first crest texture.
        assertEquals(800, menu.distance);
        assertEquals("graphics/menu/crest0.png", phone.engine().getTexture("crest").getTextureName());
        phone.tap("distance_switch_on");
        phone.tap("listitem1");
        // The switch moves the distance to 400, and listitem1 becomes the selection.
        phone.until(() -> menu.distance == 400 && menu.selectedIdx == 1);

        // A new start keeps both choices.
        restart();
        RaceMenuView again = openRaceMenu();
        assertEquals(400, again.distance);
        assertEquals(1, again.selectedIdx);
        RaceView race = startRace("listitem1");
        // listitem1 races at difficulty 15 over the chosen 400.
        assertEquals(15f, race.difficulty, 0f);
        assertEquals(400, race.getDistance());

        openRaceMenu();
        race = startRace("listitem3");
        // listitem3 is a boss race, and boss 0 drives a Mustang.
        assertEquals(0, race.bossLevel);
        assertEquals(RacingView.CAR_TYPE_FORD_MUSTANG, race.opponentCar.getType());

        for (int boss = 0; boss < 7; boss++) {
            // Marks bosses 0 to 6 as beaten at 400.
            Options.beatBoss(context, boss, 400);
        }
        openRaceMenu();
        // No item is tapped, so the remembered listitem3 boss choice is used; with every boss
        // beaten only a toast appears and the menu stays.
        phone.tap("nextButton");
        phone.until(() -> ShadowToast.showedToast("No boss for this level yet. Please try after update."));
        assertTrue(phone.screen() instanceof RaceMenuView);

        // With the BMW M3 selected, the menu's level reads 1.
        game.playerCars.add(new CarSetting(RacingView.CAR_TYPE_BMW_M3, 1));
        game.setSelectedCar(RacingView.CAR_TYPE_BMW_M3);
        assertEquals(1, openRaceMenu().level);
        race = startRace("listitem0");
        assertEquals(30000, race.opponentCarPrice);
        // At that level listitem0 brings a 30000 opponent and a 720 win bonus.
        assertEquals(720, race.raceWinBonus);
    }

    @Test
    public void settingsToggleSoundAndVibrationAndRememberThem() {
        phone.tap("main_menu_button2");
        phone.await(SettingsView.class);
        // listitem0 toggles sound and listitem1 toggles vibration; sound is turned off and then
        // back on.
        phone.tap("listitem0");
        phone.until(() -> !Options.getSound(context));
        phone.tap("listitem1");
        phone.until(() -> !Options.getVibration(context));
        phone.tap("listitem0");
        phone.until(() -> Options.getSound(context));

        restart();
        // The settings persist, so sound is on and vibration off after the restart.
        assertTrue(Options.getSound(context));
        assertFalse(Options.getVibration(context));
    }

    @Test
    public void statisticsShowCountersBestTimesAndBossTrophies() {
        // Records one won race; the statistics screen must show it as 1/1, 12345 as 12.345s and
        // the 400 distance as 0.3mi.
        game.raceFinished(true, 500, 10, 400, 2, 12345f);
        Options.beatBoss(context, 0, 400);
        // Boss 0 is beaten at both distances, boss 1 only at 800, and boss 2 never.
        Options.beatBoss(context, 0, 800);
        Options.beatBoss(context, 1, 800);
        phone.tap("main_menu_button3");
        phone.await(StatisticView.class);
        assertTrue(phone.texts().containsAll(List.of("1/1", "12.345s", "500", "10", "2", "0.3mi")));
        Engine engine = phone.engine();
        // Trophy sprites keep their gray names but take the gold, silver or gray texture by how
        // far each boss has been beaten.
        assertSame(engine.getTexture("trophy_gold"), engine.getSprite("trophy_gray0").getTexture());
        assertSame(engine.getTexture("trophy_silver"), engine.getSprite("trophy_gray1").getTexture());
        assertSame(engine.getTexture("trophy_gray"), engine.getSprite("trophy_gray2").getTexture());
    }

    @Test
    public void backGoesToTheMenuThenLeavesAndAMenuItemRebuildsTheView() {
        openGarage();
        back();
        phone.await(MainMenuView.class);
        // Back from the garage only returns to the menu; the activity stays open.
        assertFalse(phone.activity.isFinishing());

        RacingView old = phone.racingView();
        // The options menu item builds a new RacingView, which again opens on the main menu, and
        // the banner must still be found.
        phone.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem());
        assertNotSame(old, phone.racingView());
        phone.await(MainMenuView.class);
        banner();

        back();
        // Back on the main menu finishes the activity.
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void playerDataSurvivesARestartAndTheBannerFollowsTheScreens() {
        openGarage();
        phone.tap("buy");
        phone.tap(YES_X, DIALOG_Y);
        phone.until(() -> !game.getPlayerCars().isEmpty());
        AdView banner = banner();
        // The banner shows in the garage and hides once the main menu returns.
        assertEquals(View.VISIBLE, banner.getVisibility());
        back();
        phone.await(MainMenuView.class);
        phone.until(() -> banner.getVisibility() == View.INVISIBLE);

        restart();
        // After the restart the Golf purchase is still there: 3000 cash, the Golf selected and one
        // car owned.
        assertEquals(3000, game.getPlayerCash());
        assertEquals(RacingView.CAR_TYPE_GOLF_GTI, game.getSelectedCar().idx);
        assertEquals(1, game.getPlayerCars().size());
    }

    private AdView banner() {
        // Looks through the content frame's children for the banner view and fails the test if
        // none is found.
        ViewGroup content = phone.activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) {
                return (AdView) content.getChildAt(i);
            }
        }
        throw new AssertionError("no banner");
    }
}
