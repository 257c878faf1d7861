import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into a grid of equal frames (one frame for a plain image), and the loading state
 * whose progress the loading bar shows.
 */
public class FontSet
{
    public Image image;
    private int columns;
    private int rows;

    /** True from startLoading to endLoading: the frames then paint only the loading bar. */
    public static boolean loading;
    private static int progress;
    private static int progressSteps = 1;
    /** Loads in a mode other than 0 count no progress. */
    private static int loadMode;

    public FontSet(Image image, int columns, int rows)
    {
        this.image = image;
        this.columns = columns;
        this.rows = rows;
    }

    /** An image resource, or null when it cannot be read. */
    public static FontSet load(String path)
    {
        try {
            return loaded(Image.createImage(path), 1, 1, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** An entry of the archive that DataReader.openArchive read, as one image. */
    public static FontSet loadPacked(int entry, int mode)
    {
        return loadFrames(entry, 1, 1, mode);
    }

    /** An entry of the archive, cut into columns x rows frames. */
    public static FontSet loadFrames(int entry, int columns, int rows, int mode)
    {
        byte[] data = DataReader.archive[entry];
        return loaded(Image.createImage(data, 0, data.length), columns, rows, mode);
    }

    private static FontSet loaded(Image image, int columns, int rows, int mode)
    {
        if ((mode | loadMode) == 0) {
            finishGroup();
        }
        return new FontSet(image, columns, rows);
    }

    public int getWidth()
    {
        return image.getWidth();
    }

    public int getHeight()
    {
        return image.getHeight();
    }

    public boolean isEmpty()
    {
        return image == null;
    }

    public void release()
    {
        image = null;
    }

    /** Draws the whole image at the top left of the screen. */
    public void draw(Graphics g)
    {
        drawAt(g, 0, 0);
    }

    public void drawAt(Graphics g, int x, int y)
    {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int getFrameWidth(int frame)
    {
        return image.getWidth() / columns;
    }

    public int getFrameHeight(int frame)
    {
        return image.getHeight() / rows;
    }

    /** Draws one frame, counted row by row, with its top left corner at x, y. */
    public void drawFrame(Graphics g, int frame, int x, int y)
    {
        drawCell(g, frame, columns, rows, x, y);
    }

    /** Draws cell number cell of the image seen as a grid of columns x rows cells. */
    public void drawCell(Graphics g, int cell, int columns, int rows, int x, int y)
    {
        int w = image.getWidth() / columns;
        int h = image.getHeight() / rows;
        drawRegion(g, x, y, cell % columns * w, cell / columns * h, w, h);
    }

    /** Draws the w x h part of the image at srcX, srcY with its top left corner at x, y. */
    public void drawRegion(Graphics g, int x, int y, int srcX, int srcY, int w, int h)
    {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    // ==== Loading state ====

    public static void setLoadMode(int mode)
    {
        loadMode = mode;
    }

    public static void startLoading()
    {
        loading = true;
    }

    public static void endLoading()
    {
        loading = false;
    }

    /**
     * Sets the steps done, unless a loading is running: its count then goes on, so that the 35 steps
     * of initMenus (3 fonts, 23 menu pages, 6 menu images, 3 pictures) fill the bar once.
     */
    public static void resetProgress(int steps)
    {
        if (!loading) {
            progress = steps;
        }
    }

    public static void setProgressSteps(int steps)
    {
        progressSteps = steps;
    }

    /** One step of the loading done: the bar moves on and is painted at once. */
    public static void finishGroup()
    {
        progress++;
        if (loading) {
            DataReader.refresh();
        }
    }

    public static void finishLoading()
    {
        progress = progressSteps;
        if (loading) {
            DataReader.refresh();
        }
    }

    /** Percent of the steps done, at most 100. */
    public static int getProgress()
    {
        return Math.min(100, progress * 100 / progressSteps);
    }
}
