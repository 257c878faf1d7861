/*
 * These tests drive whole races through the menus of one started game: a solo run, a race with
 * pause and continue, a one-lap run followed by the race, a full championship, and an arcade race.
 * The helper field chooses track and team to reach the field screen, and leave goes back to the
 * main menu. Each test starts from the main menu and ends there, so the tests do not depend on
 * each other's order.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest extends Harness
{
    @BeforeClass
    public static void up() throws Exception
    {
        start();
    }

    /** From the main menu through single race, track and team choice to the field. */
    static void field(int track, int team) throws Exception
    {
        go(1, 1);
        go(8, 8);
        select(option(6));
        // Setting 6 holds the track; each RIGHT loads the next track, and the loop stops once the
        // wanted one is loaded.
        while (MenuItem.settings[6] != track) {
            action(Canvas.RIGHT);
            await(8);
        }
        assertEquals(track, RaceEngine.loadedTrack);
        press(SOFT_LEFT);
        await(15);
        // Setting 5 holds the chosen team.
        while (MenuItem.settings[5] != team) {
            action(Canvas.RIGHT);
        }
        press(SOFT_LEFT);
        await(9);
    }

    /** From the single race menu, as the results leave it, back to the main menu. */
    static void leave() throws Exception
    {
        await(8);
        press(SOFT_RIGHT);
        await(1);
        go(0, 0);
    }

    @Test
    public void soloRunDrivesThePilotOfTheChosenTeamToTheFinish() throws Exception
    {
        field(1, 3);
        go(74, 70);
        assertEquals(1, RaceEngine.racerCount);
        // Choosing team 3 gives pilot 6.
        assertEquals(6, RaceEngine.player.pilot);
        int fire = canvas.getKeyCode(Canvas.FIRE);
        // The fire key stays held from here until the results screen, 77, has been left.
        canvas.keyPressed(fire); // fire accelerates too; held into the results, it scrolls them past their end
        drive();
        assertTrue(RaceEngine.player.time > 0);
        // Waits at most 15 seconds for the held key to scroll past the results.
        for (long end = System.currentTimeMillis() + 15000; RaceGame.screenId == 77 && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        canvas.keyReleased(fire);
        leave();
    }

    @Test
    public void raceEndsWithTheFieldInFinishingOrderAfterPauseAndContinue() throws Exception
    {
        field(0, 0);
        go(5, 5);
        select(option(4));
        while (MenuItem.settings[4] != 0) {
            action(Canvas.LEFT);
        }
        select(option(7));
        while (MenuItem.settings[7] != 2) {
            action(Canvas.LEFT);
        }
        press(SOFT_RIGHT);
        await(9);
        go(72, 70);
        assertEquals(20, RaceEngine.racerCount);
        assertEquals(2, RaceEngine.lapCount);
        assertFalse(RaceEngine.reversed);
        press(SOFT_LEFT);
        await(10);
        int time = RaceEngine.raceTime;
        Thread.sleep(300);
        // While paused, raceTime must not change over 300 ms.
        assertEquals(time, RaceEngine.raceTime);
        press(SOFT_RIGHT);
        await(70);
        drive();
        await(77);
        for (int i = 0; i < 20; i++) {
            assertEquals(i, RaceEngine.racers[i].position);
            // Each racer's position must match its place in the array, and finishing times must
            // rise strictly.
            assertTrue(i == 0 || RaceEngine.racers[i].time > RaceEngine.racers[i - 1].time);
        }
        press(SOFT_RIGHT);
        leave();
    }

    @Test
    public void oneLapRunGoesOnToTheRaceFromTheSameGridSlot() throws Exception
    {
        field(0, 1);
        go(71, 70);
        int slot = RaceEngine.player.gridIndex;
        assertEquals(1, RaceEngine.lapCount);
        drive();
        await(77);
        press(SOFT_RIGHT);
        await(70);
        // The race starts from the same grid slot the one-lap run gave.
        assertEquals(slot, RaceEngine.player.gridIndex);
        assertEquals(0, RaceEngine.raceType);
        press(SOFT_LEFT);
        await(10);
        select(asking(10));
        action(Canvas.FIRE);
        assertNotNull(RaceGame.activeItem);
        press(SOFT_LEFT);
        await(1);
        go(0, 0);
    }

    @Test
    public void championshipAwardsPointsInFinishingOrderAndEndsAfterItsLastStage() throws Exception
    {
        MenuItem.settings[9] = 0;
        MenuItem.settings[4] = 0;
        go(1, 1);
        go(4, 4);
        press(SOFT_LEFT);
        await(14);
        action(Canvas.RIGHT);
        press(SOFT_LEFT);
        await(6);
        assertEquals(1, MenuItem.settings[51]);
        // Setting 9 to the number of stages makes the next race the last stage; its track index is
        // one less than that.
        MenuItem.settings[9] = MenuItem.stageNames.length;
        go(11, 11);
        assertEquals(MenuItem.stageNames.length, RaceEngine.lastStage);
        assertEquals(RaceEngine.lastStage - 1, RaceEngine.loadedTrack);
        go(73, 70);
        // Slot 19 is the last of the 20 grid slots.
        assertEquals(19, RaceEngine.player.gridIndex);
        drive();
        await(77);
        for (int i = 0; i < 20; i++) {
            // Points go by finishing place, and every place from 9th on gets scoreWeights[8].
            assertEquals(RaceGame.scoreWeights[Math.min(i, 8)], MenuItem.settings[20 + RaceEngine.racers[i].pilot]);
        }
        press(SOFT_RIGHT);
        await(78);
        action(Canvas.FIRE);
        await(0);
        // After the last stage, setting 9 is 100.
        assertEquals(100, MenuItem.settings[9]);
    }

    @Test
    public void arcadeRaceHasItsFieldAndItsPauseMenu() throws Exception
    {
        RaceGame.itemCount = 0; // as after a fresh start: arcade must size the field itself
        go(1, 1);
        go(2, 2);
        go(15, 15);
        press(SOFT_LEFT);
        await(9);
        go(72, 70);
        assertEquals(20, RaceEngine.racerCount);
        press(SOFT_RIGHT);
        await(22);
        // The arcade pause menu is page 22.
        assertEquals(RaceGame.menuSets[22], RaceGame.menuItems);
        select(asking(10));
        action(Canvas.FIRE);
        action(Canvas.FIRE);
        await(0);
    }
}
