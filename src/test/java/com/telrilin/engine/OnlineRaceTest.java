/*
 * Drives the online race against a RaceServer on port 80 whose records list holds recorded runs.
 * Setup gives the player a fully upgraded car, picks 400 m and opens the race menu's list item 4.
 * The first test adds one two-shift run, checks that the opponent is rebuilt from it and replays
 * it, then reads back the record the game posts for the player. The second test checks what
 * happens when the server has no run.
 */
package com.telrilin.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.RaceServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The online race against a ghost from the game's server (its stand-in, on this machine's port 80). */
@RunWith(RobolectricTestRunner.class)
public class OnlineRaceTest {
    /**
     * Action code written before each action's int in a run; the player's posted record must also
     * begin its actions with it.
     */
    private static final int SHIFT_UP = 0;

    private RaceServer server;
    private Phone phone;

    @Before
    public void start() throws IOException {
        server = new RaceServer(80);
        phone = new Phone();
        phone.await(MainMenuView.class);
        RacingView game = phone.racingView();
        // Level 6 in all six slots, which the posted record's six upgrade bytes are later checked
        // against.
        game.playerCars.add(new CarSetting(RacingView.CAR_TYPE_GUMPERT_APOLLO_SPORT, 6));
        game.setSelectedCar(RacingView.CAR_TYPE_GUMPERT_APOLLO_SPORT);
        Options.setBooleanOption(game.getContext(), "distance400Selected", true);
        phone.tap("main_menu_button0");
        phone.await(RaceMenuView.class);
        phone.tap("listitem4");
    }

    @After
    public void stop() {
        phone.close();
        server.stop();
    }

    @Test
    public void raceReplaysThePostedGhostAndPostsThePlayersRecord() throws IOException {
        int[] upgrades = {1, 2, 3, 4, 5, 6};
        ByteArrayOutputStream ghost = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(ghost);
        // Run layout as written here and read back below: a car type byte, six upgrade bytes, an
        // int, the action count, then a code byte and an int for each action.
        out.write(RacingView.CAR_TYPE_GOLF_GTI);
        for (int level : upgrades) {
            out.write(level);
        }
        out.writeInt(4000);
        out.writeInt(2);
        out.write(SHIFT_UP);
        out.writeInt(1000);
        out.write(SHIFT_UP);
        out.writeInt(2500);
        server.records.add(ghost.toByteArray());

        phone.tap("nextButton");
        RaceView race = phone.await(RaceView.class);
        assertEquals(RacingView.CAR_TYPE_GOLF_GTI, race.opponentCar.getType());
        assertArrayEquals(upgrades, race.opponentCar.getUpgradeArray());
        phone.drive(race);
        // Gears count from zero, so the two replayed shifts leave the opponent at index 2.
        assertEquals(2, race.opponentCar.currentGear);

        phone.tap("nextButton");
        // Index 0 is the run added above, so a second entry is the player's post, which arrives
        // while the game keeps running.
        phone.until(() -> server.records.size() == 2);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(server.records.get(1)));
        assertEquals(RacingView.CAR_TYPE_GUMPERT_APOLLO_SPORT, record.read());
        for (int i = 0; i < 6; i++) {
            assertEquals(6, record.read());
        }
        assertTrue(record.readInt() > 0);
        // The count must match the actions the race kept for the player, read by reflection from
        // its private list.
        assertEquals(((List<?>) Phone.get(race, "raceActions")).size(), record.readInt());
        assertEquals(SHIFT_UP, record.read());
    }

    @Test
    public void withNoGhostOnTheServerTheToastShowsAndNoRaceStarts() {
        phone.tap("nextButton");
        phone.until(() -> ShadowToast.showedToast("No online opponent found. Please try later."));
        // Half a second more in which a race started by mistake would replace the menu.
        phone.run(500);
        assertTrue(phone.screen() instanceof RaceMenuView);
    }
}
