import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and its frame loop, and the reader of the data resources: one stream over one
 * resource at a time. Numbers are big-endian; a string is a length-prefixed UTF-8 string.
 */
public class DataReader extends Canvas implements Runnable
{
    /** Milliseconds since the previous frame. */
    public static int frameDelta;
    /** Key bits held down, as listed in keyNames. */
    public static int heldKeys;
    /** Key bits pressed since the last frame, so that a short tap is not lost between frames. */
    private static int tappedKeys;
    /** The loop runs while this is true. */
    public static boolean running = true;
    private static DataReader canvas;

    private static DataInputStream in;
    /** Bytes read from the open resource, for the limits. */
    private static int position;
    private static int[] limits = new int[8];
    private static int limitCount;
    /** The entries of the archive that openArchive read. */
    public static byte[][] archive;

    public DataReader()
    {
        setFullScreenMode(true);
        canvas = this;
    }

    /** The frame loop: starts the game once, then one frame every 40 ms until running ends. */
    public void run()
    {
        RaceGame.initGame();
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frameDelta = (int) (now - last);
            last = now;
            RaceGame.keys = heldKeys | tappedKeys;
            tappedKeys = 0;
            RaceGame.handlePendingAction();
            refresh();
            try {
                Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    /** Paints a frame at once; the loaders call it so that the loading bar shows while they run. */
    public static void refresh()
    {
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    protected void paint(Graphics g)
    {
        RaceGame.screen = g;
        RaceGame.renderFrame();
        // The game draws on 128x160: the rest of a larger screen stays black.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(128, 0, getWidth() - 128, getHeight());
        g.fillRect(0, 160, 128, getHeight() - 160);
    }

    protected void hideNotify()
    {
        RaceGame.suspendRace();
    }

    /** The key bit of a MIDP key code: digits, star, pound, soft keys, else the game action. */
    public int keyBit(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 0x200 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 0x80000;
            case KEY_POUND:
                return 0x100000;
            case -6:
                return 0x200000;
            case -7:
                return 0x400000;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case LEFT:
                return 0x1;
            case RIGHT:
                return 0x2;
            case UP:
                return 0x4;
            case DOWN:
                return 0x8;
            case FIRE:
                return 0x10;
            case GAME_A:
                return 0x20;
            case GAME_B:
                return 0x40;
            case GAME_C:
                return 0x80;
            case GAME_D:
                return 0x100;
        }
        return 0;
    }

    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        heldKeys |= bit;
        tappedKeys |= bit;
    }

    protected void keyReleased(int keyCode)
    {
        heldKeys &= ~keyBit(keyCode);
    }

    // ==== Reading ====

    public static void openResource(String name)
    {
        closeResource();
        InputStream stream = DataReader.class.getResourceAsStream(name);
        if (stream == null) {
            throw new RuntimeException("missing resource " + name);
        }
        in = new DataInputStream(stream);
        position = 0;
        limitCount = 0;
    }

    public static void closeResource()
    {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
            in = null;
        }
    }

    /** Reads a whole archive: a count, then each entry as a length and its bytes. */
    public static void openArchive(String name)
    {
        openResource(name);
        archive = new byte[readCount()][];
        for (int i = 0; i < archive.length; i++) {
            archive[i] = new byte[readCount()];
            try {
                in.readFully(archive[i]);
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
    }

    /** Passes a header: a byte that counts the bytes after it. */
    public static void skipHeader()
    {
        for (int n = readByte() & 0xff; n > 0; n--) {
            readByte();
        }
    }

    /** Limits the reading to the next n bytes; popLimit passes what is left of them. */
    public static void pushLimit(int n)
    {
        limits[limitCount++] = position + n;
    }

    public static void popLimit()
    {
        int end = limits[--limitCount];
        while (position < end) {
            readByte();
        }
    }

    public static byte readByte()
    {
        position += 1;
        try {
            return in.readByte();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** A signed 16-bit number. */
    public static short readInt()
    {
        return (short) ((readByte() << 8) | (readByte() & 0xff));
    }

    /** An unsigned 16-bit number. */
    public static int readWord()
    {
        return readInt() & 0xffff;
    }

    /** A 32-bit count. */
    public static int readCount()
    {
        return (readInt() << 16) | readWord();
    }

    public static String readString()
    {
        try {
            return in.readUTF();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
