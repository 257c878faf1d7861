import static org.junit.Assert.assertTrue;

import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Starts the game in MicroEmulator's headless host, once a JVM, and plays it through its keys.
 */
public class Harness
{
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static DataReader canvas;

    static void start() throws Exception
    {
        if (MainMidlet.midlet == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "MainMidlet" });
        }
        await(0);
        canvas = (DataReader) Display.getDisplay(MainMidlet.midlet).getCurrent();
    }

    /**
     * Waits until the screen shows for 100 ms with no animation running and nothing left to load:
     * a slide-out switches the screen just before its slide-in starts.
     */
    static void await(int screen) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        for (int still = 0; still < 5; Thread.sleep(20)) {
            boolean shown = RaceGame.screenId == screen && !RaceGame.isTransitioning() && RaceGame.pendingAction == 0;
            assertTrue("screen " + RaceGame.screenId + ", not " + screen, shown || System.currentTimeMillis() < end);
            still = shown ? still + 1 : 0;
        }
    }

    static void press(int keyCode) throws InterruptedException
    {
        canvas.keyPressed(keyCode);
        Thread.sleep(90);
        canvas.keyReleased(keyCode);
        Thread.sleep(90);
    }

    static void action(int gameAction) throws InterruptedException
    {
        press(canvas.getKeyCode(gameAction));
    }

    /** Moves the selection down to the first item that is which. */
    static void select(Predicate<MenuItem> which) throws InterruptedException
    {
        for (int i = 0; !which.test(RaceGame.menuItems[RaceGame.selectedIndex]); i++) {
            assertTrue("no such item on screen " + RaceGame.screenId, i < 16);
            action(Canvas.DOWN);
        }
    }

    static Predicate<MenuItem> option(int index)
    {
        return item -> item.isAdjustable() && item.index == index;
    }

    /** The confirm item whose popup's YES does action. */
    static Predicate<MenuItem> asking(int action)
    {
        return item -> item.hasConfirmation() && item.confirmAction == action;
    }

    /** Picks the item that goes to target, and waits for screen. */
    static void go(int target, int screen) throws InterruptedException
    {
        select(item -> item.target == target);
        action(Canvas.FIRE);
        await(screen);
    }

    /** Drives the player's car by the keys, towards its next waypoint, until the race screen is left for the results. */
    static void drive() throws InterruptedException
    {
        int[] keys = { canvas.getKeyCode(Canvas.LEFT), canvas.getKeyCode(Canvas.RIGHT) };
        boolean[] held = new boolean[2];
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        long end = System.currentTimeMillis() + 150000;
        while (RaceGame.screenId == 70 && System.currentTimeMillis() < end) {
            Racer p = RaceEngine.player;
            int w = RaceEngine.route[p.next % RaceEngine.route.length];
            int diff = RaceGame.angleDiff(p.heading >> 8,
                    RaceGame.atan2Index(RaceEngine.pointX[w] - (p.x >> 8), RaceEngine.pointY[w] - (p.y >> 8)));
            for (int k = 0; k < 2; k++) {
                boolean want = k == 0 ? diff < -3 : diff > 3;
                if (want != held[k]) {
                    if (want) {
                        canvas.keyPressed(keys[k]);
                    } else {
                        canvas.keyReleased(keys[k]);
                    }
                    held[k] = want;
                }
            }
            Thread.sleep(15);
        }
        canvas.keyReleased(keys[0]);
        canvas.keyReleased(keys[1]);
        canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
    }
}
