/*
 * These tests check the menu system of a game that starts once and is then shared by every test.
 * They cover the loaded menu data, the routes and popup text of each screen, key bits, how options
 * cycle and are saved, key setup, the help pages and quick race, championship confirmations, and
 * exit. Because the state is shared, each test picks up where the one before it left off, and most
 * tests return to screen 0 before they end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name-ascending order makes the a_ to z_ prefixes a running order: each test starts on the screen
 * left by the one before, and z_ must come last because it stops the midlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Harness
{
    /** Each screen a player can reach, then the targets its page must hold. */
    static final int[][] ROUTES = { { 0, 1, 3, 64 }, { 1, 8, 6, 4, 2, 0 }, { 2, 15, 1 }, { 3, 52, 50 }, { 4, 14, 1 },
            { 5, 50 }, { 6, 11, 7, 12 }, { 7, 6 }, { 8, 15, 1 }, { 9, 72, 71, 74, 5, 1 }, { 10, 76, 3 },
            { 11, 71, 73, 6 }, { 12, 6, 13 }, { 13, 6 }, { 14, 6, 4 }, { 15, 9, 54 }, { 20, 75, 0 }, { 22, 76, 3 } };
    /** Screens, then the actions that their confirm items' YES must do. */
    static final int[][] ACTIONS = { { 0, 8 }, { 1, 9 }, { 3, 1 }, { 6, 11 }, { 10, 10, 13 }, { 22, 10 } };

    @BeforeClass
    public static void up() throws Exception
    {
        // Runs once for the whole class, so MenuItem.settings and the current screen carry over
        // from test to test.
        start();
    }

    @Test
    public void a_startLoadsTheMenusThenShowsTheMainMenu() throws Exception
    {
        assertEquals(0, RaceGame.screenId);
        assertFalse(FontSet.loading);
        assertEquals(100, FontSet.getProgress());
        assertNull(RaceGame.titleImage);
        assertEquals(23, RaceGame.menuSets.length);
        // The team name list must be exactly 7 longer than the page tables.
        assertEquals(RaceEngine.teamNames.length, MenuItem.pageTables.length + 7);
    }

    @Test
    public void b_everyScreenHasItsRoutesAndEveryPopupItsText() throws Exception
    {
        for (int[] route : ROUTES) {
            for (int i = 1; i < route.length; i++) {
                boolean found = false;
                for (MenuItem item : RaceGame.menuSets[route[0]]) {
                    found |= item.target == route[i];
                    // Any item that asks first must have two hints and some non-empty popup text.
                    assertTrue(!item.hasConfirmation() || item.hints.length == 2 && item.extraText.length() > 0);
                }
                // On failure the message names the missing target and its screen, such as "64 from
                // 0".
                assertTrue(route[i] + " from " + route[0], found);
            }
        }
        for (int[] actions : ACTIONS) {
            for (int i = 1; i < actions.length; i++) {
                boolean found = false;
                for (MenuItem item : RaceGame.menuSets[actions[0]]) {
                    // Only items that ask first count here; for example {10, 10, 13} needs screen
                    // 10 to have asking items with actions 10 and 13.
                    found |= item.hasConfirmation() && item.confirmAction == actions[i];
                }
                assertTrue("action " + actions[i] + " on " + actions[0], found);
            }
        }
    }

    @Test
    public void b_popupTextLongerThanSixtyFourCharactersIsDrawn() throws Exception
    {
        // Takes the last item of the main menu as the exit item.
        MenuItem exit = RaceGame.menuSets[0][RaceGame.menuSets[0].length - 1];
        String text = exit.extraText;
        // The new text has four lines separated by | and is longer than 64 characters; the test
        // passes if drawing it throws nothing.
        exit.extraText = "ARE YOU SURE YOU|WANT TO LEAVE THE|GAME NOW? THE RACE|IN PROGRESS IS LOST.";
        try {
            exit.drawPopup(Image.createImage(128, 160).getGraphics());
        } finally {
            // Puts the old text back even after a failure, so later tests, including z_, see the
            // normal popup.
            exit.extraText = text;
        }
    }

    @Test
    public void c_keysReachTheGameAsTheirBits() throws Exception
    {
        int[] codes = { Canvas.KEY_NUM0, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND,
                canvas.getKeyCode(Canvas.LEFT), canvas.getKeyCode(Canvas.RIGHT) };
        // Each mask goes with the code at the same index; for example KEY_NUM0 goes with 0x200 and
        // KEY_NUM9 with 0x40000.
        int[] bits = { 0x200, 0x40000, 0x80000, 0x100000, 0x1, 0x2 };
        for (int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i]);
            assertEquals(bits[i], DataReader.heldKeys & bits[i]);
            canvas.keyReleased(codes[i]);
            assertEquals(0, DataReader.heldKeys & bits[i]);
        }
        assertEquals("0", RaceGame.keyName(0x200));
    }

    @Test
    public void d_optionsCycleWithLeftAndRightAndAreSaved() throws Exception
    {
        go(3, 3);
        select(option(1));
        // This option has two values, so each step flips it: from a value v, RIGHT gives 1 - v,
        // RIGHT again gives v, and LEFT gives 1 - v.
        int auto = MenuItem.settings[1];
        action(Canvas.RIGHT);
        assertEquals(1 - auto, MenuItem.settings[1]);
        action(Canvas.RIGHT);
        action(Canvas.LEFT);
        assertEquals(1 - auto, MenuItem.settings[1]);
        press(SOFT_RIGHT);
        await(0);
        // Writing 9 into memory first proves that loadSettings reads back the stored value and
        // does not just keep the old one.
        MenuItem.settings[1] = 9;
        RaceGame.loadSettings();
        assertEquals(1 - auto, MenuItem.settings[1]);
    }

    @Test
    public void e_keySetupRecordsFiveKeysAndDefaultKeysRestoreThem() throws Exception
    {
        go(3, 3);
        go(52, 52);
        // Settings 11 to 15 must end up with the bits of keys 1 to 5 in turn: 0x400 << i, which
        // runs from 0x400 up to 0x4000.
        for (int key = Canvas.KEY_NUM1; key <= Canvas.KEY_NUM5; key++) {
            press(key);
            press(Canvas.KEY_NUM1);
        }
        await(3);
        for (int i = 0; i < 5; i++) {
            assertEquals(0x400 << i, MenuItem.settings[11 + i]);
        }
        select(asking(1));
        action(Canvas.FIRE);
        assertNotNull(RaceGame.activeItem);
        press(SOFT_LEFT);
        assertNull(RaceGame.activeItem);
        assertArrayEquals(new int[] { 20, 1, 2, 262144, 8 },
                java.util.Arrays.copyOfRange(MenuItem.settings, 11, 16));
        press(SOFT_RIGHT);
        await(0);
    }

    @Test
    public void f_helpPagesTurnAndFiveHashesLetStarStartTheQuickRace() throws Exception
    {
        go(64, 64);
        action(Canvas.RIGHT);
        assertEquals(1, RaceGame.cursor);
        action(Canvas.LEFT);
        assertEquals(0, RaceGame.cursor);
        // After five hashes, cheats are on, and later the star key starts a race with 20 racers.
        for (int i = 0; i < 5; i++) {
            press(Canvas.KEY_POUND);
        }
        assertTrue(RaceEngine.cheatsEnabled);
        action(Canvas.FIRE);
        await(0);
        press(Canvas.KEY_STAR);
        await(70);
        assertEquals(20, RaceEngine.racerCount);
        press(SOFT_LEFT);
        await(10);
        // The game sets the label of item 2 on the pause menu; here it must be labelTable[30].
        assertEquals(MenuItem.labelTable[30], RaceGame.menuItems[2].label);
        select(asking(10));
        action(Canvas.FIRE);
        press(SOFT_RIGHT);
        // SOFT_RIGHT closes the popup without acting, so the game stays on screen 10.
        assertNull(RaceGame.activeItem);
        assertEquals(10, RaceGame.screenId);
        action(Canvas.FIRE);
        action(Canvas.FIRE);
        await(1);
    }

    @Test
    public void g_championshipItemsAskOnlyWhereTheirConditionHolds() throws Exception
    {
        // Setting 9 decides which championship item asks first: at 0, the item going to 4 asks; at
        // 100, the item going to 6 asks, and answering YES sets it to 1.
        MenuItem.settings[9] = 0;
        go(4, 4);
        press(SOFT_RIGHT);
        await(1);
        select(item -> item.target == 4);
        action(Canvas.FIRE);
        assertNotNull(RaceGame.activeItem);
        press(SOFT_RIGHT);
        MenuItem.settings[9] = 100;
        select(item -> item.target == 6);
        action(Canvas.FIRE);
        assertNotNull(RaceGame.activeItem);
        action(Canvas.FIRE);
        await(4);
        assertEquals(1, MenuItem.settings[9]);
        press(SOFT_RIGHT);
        await(1);
        press(SOFT_RIGHT);
        await(0);
    }

    @Test
    public void z_exitAsksThenEndsTheMidlet() throws Exception
    {
        press(SOFT_RIGHT);
        assertNotNull(RaceGame.activeItem);
        // The second SOFT_RIGHT closes the popup and does not exit, so the midlet keeps running
        // until FIRE confirms after the popup is opened a third time.
        press(SOFT_RIGHT);
        assertNull(RaceGame.activeItem);
        assertTrue(DataReader.running);
        press(SOFT_RIGHT);
        action(Canvas.FIRE);
        assertFalse(DataReader.running);
    }
}
