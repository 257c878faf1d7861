import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's resource files into the folder it is given (src/main/resources):
 * java tools/MakeResources.java src/main/resources
 * The art is blank placeholder art: solid blocks the size of each image, frame and glyph.
 */
public class MakeResources
{
    static File dir;
    static List<String> strings = new ArrayList<>();
    static DataOutputStream out;
    /** Where the next row of the page being written goes, and each page's first row. */
    static int y;
    static List<Integer> tops = new ArrayList<>();

    public static void main(String[] args) throws Exception
    {
        dir = new File(args[0]);
        sounds();
        tracks();
        images();
        menus();
        music();
    }

    // ==== Data files ====

    /**
     * /s: an empty header, no sound samples, then the arc cosine table that atan2Index reads; vectors
     * shorter than 23 pixels index it up to 362.
     */
    static void sounds() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(0);
        d.writeInt(0);
        d.writeInt(400);
        for (int i = 0; i < 400; i++) {
            d.writeShort((int) Math.round(Math.acos(Math.min(1.0, i / 256.0)) * 512 / Math.PI));
        }
        write("s", bytes.toByteArray());
    }

    static final String[] STAGES = { "OVAL", "HOOK", "ZIGZAG", "DUNES" };
    /** Each track's centre line, x y pairs in pixels, the start line at the first point. */
    static final int[][] TRACKS = {
        { 400, 60, 640, 60, 720, 110, 750, 200, 750, 420, 720, 510, 640, 560, 160, 560, 80, 510, 50, 420,
          50, 200, 80, 110, 160, 60 },
        { 400, 60, 640, 60, 720, 100, 740, 180, 700, 260, 560, 300, 480, 360, 470, 460, 420, 540, 320, 560,
          160, 560, 80, 510, 50, 420, 50, 200, 80, 110, 160, 60 },
        { 400, 60, 640, 60, 720, 110, 720, 200, 620, 260, 720, 330, 720, 420, 640, 480, 480, 440, 360, 520,
          200, 540, 90, 480, 60, 380, 160, 300, 60, 200, 80, 110, 160, 60 },
        { 400, 60, 640, 60, 740, 120, 760, 240, 660, 300, 540, 260, 440, 320, 460, 440, 560, 500, 520, 580,
          360, 600, 200, 560, 120, 460, 180, 360, 100, 260, 60, 160, 160, 60 } };

    /** /t: the track count, then for each a point count, the road's half width and the points. */
    static void tracks() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(TRACKS.length);
        for (int[] t : TRACKS) {
            d.writeInt(t.length / 2);
            d.writeShort(26);
            for (int v : t) {
                d.writeShort(v * 3 / 4);
            }
        }
        write("t", bytes.toByteArray());
    }

    // ==== Images ====

    static final int[] SMALL = { 9, 4, 9, 9, 11, 9, 10, 10, 10, 9 };
    static final int[] HUD = { 7, 2, 7, 6, 7, 6, 7, 6, 7, 7, 4 };
    static final int[] MENU = { 6, 6, 6, 5, 6, 6, 6, 5, 6, 6, 6, 5, 6, 6, 6, 6, 6, 6, 5, 6, 6, 6, 6, 5, 6, 6, 5, 7,
        6, 6, 5, 6, 3, 6, 6, 5, 6, 6, 6, 6, 5, 5, 4 };
    static final int[] TEAM_COLORS = { 0xe02020, 0x2060ff, 0x900020, 0x20c0c0, 0xff8000, 0xc0c0c0, 0x606060,
        0xffe020, 0x8040c0, 0x20a040 };

    static void images() throws IOException
    {
        png("logo.png", grid(128, 160, 1, 1, 0x101040, 0x101040));
        png("title.png", grid(128, 96, 1, 6, 0xc02020, 0xe04040));
        png("back1.png", grid(128, 160, 1, 1, 0x202050, 0x202050));
        png("back2.png", grid(128, 160, 1, 1, 0x183018, 0x183018));
        png("pilots.png", cells(5, 4, 20, 24));
        png("logos.png", cells(10, 1, 24, 24));
        png("menu2.png", glyphs(MENU, 8, 0xffffff));
        png("hud1.png", glyphs(HUD, 9, 0xffff80));
        png("hud2.png", glyphs(SMALL, 12, 0xffffff));
        // /menu: border, left and right arrows (2 frames side by side), the stat bar (2 frames),
        // the loading bar (2 frames stacked) and the select image.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        BufferedImage[] parts = { grid(16, 12, 1, 1, 0x4040a0, 0x4040a0), grid(16, 10, 2, 1, 0x806000, 0xffc000),
            grid(16, 10, 2, 1, 0xffc000, 0xffc000), grid(16, 6, 2, 1, 0x404040, 0x40c040),
            grid(80, 16, 1, 2, 0x40c040, 0x404040), grid(16, 16, 1, 1, 0xffc000, 0xffc000) };
        d.writeInt(parts.length);
        for (BufferedImage part : parts) {
            byte[] data = encode(part);
            d.writeInt(data.length);
            d.write(data);
        }
        write("menu", bytes.toByteArray());
    }

    /** An image cut into columns x rows frames that take the two colours in turn, a dark line between. */
    static BufferedImage grid(int w, int h, int columns, int rows, int even, int odd)
    {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int fw = w / columns, fh = h / rows;
        for (int i = 0; i < columns * rows; i++) {
            g.setColor(new Color(i % 2 == 0 ? even : odd));
            g.fillRect(i % columns * fw, i / columns * fh, fw, fh);
        }
        return image;
    }

    /** Cells in the team colours, two cells a team, the second one lighter. */
    static BufferedImage cells(int columns, int rows, int w, int h)
    {
        BufferedImage image = new BufferedImage(columns * w, rows * h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < columns * rows; i++) {
            Color c = new Color(TEAM_COLORS[columns * rows > 10 ? i / 2 : i]);
            g.setColor(i % 2 == 1 && columns * rows > 10 ? c.brighter() : c);
            g.fillRect(i % columns * w + 1, i / columns * h + 1, w - 2, h - 2);
        }
        return image;
    }

    /** A font strip: one solid block a glyph, as wide as its advance less two clear columns. */
    static BufferedImage glyphs(int[] widths, int h, int color)
    {
        int total = 0;
        for (int w : widths) {
            total += w;
        }
        BufferedImage image = new BufferedImage(total, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(color));
        for (int i = 0, x = 0; i < widths.length; x += widths[i++]) {
            g.fillRect(x, 1, widths[i] - 2, h - 2);
        }
        return image;
    }

    static byte[] encode(BufferedImage image) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void png(String name, BufferedImage image) throws IOException
    {
        write(name, encode(image));
    }

    // ==== Menus ====

    /** /text holds the strings; /menus the help pages, labelTable, stageNames and the pages. */
    static void menus() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        String[][] help = {
            { "UP AND DOWN PICK", "AN ITEM. FIRE OR", "A SOFT KEY CHOOSES.", "LEFT AND RIGHT", "CHANGE A VALUE." },
            { "RACE WITH THE KEYS", "SET IN OPTIONS.", "A SOFT KEY PAUSES", "THE RACE." },
            { "A CHAMPIONSHIP RACES", "EVERY TRACK. PLACES", "1 TO 8 SCORE", "10 8 6 5 4 3 2 1." } };
        out.writeByte(help.length);
        for (String[] page : help) {
            array(page);
        }
        array(new String[] { "TEAM", "PILOT", "SPEED", "ACCEL", "HANDLING", "BRAKES", "GRIP", "POS", "PILOT",
            "TEAM", "PTS", "ACCELERATE", "TURN LEFT", "TURN RIGHT", "SHARP TURN", "BRAKE", "PRESS A KEY FOR",
            "HELP", "FINAL RESULT", "ST", "ND", "RD", "TH", "TEAM", "LOADING", "", "", "", "", "", "END RACE",
            "END RUN" });
        array(STAGES);
        String[] teams = { "ARROWHEAD", "BLUE COMET", "CRIMSON", "DELTA", "EMBER", "FALCON", "GRANITE", "HORIZON",
            "IRONCLAD", "JADE" };
        List<Runnable[]> pages = new ArrayList<>();
        // 0 main menu
        pages.add(page(48, row("PLAY", 1), row("OPTIONS", 3), row("HELP", 64),
            confirm("EXIT", 51, 0, "EXIT THE GAME?", 8, 0)));
        // 1 mode menu
        pages.add(page(32, row("SINGLE RACE", 8), confirm("CHAMPIONSHIP", 6, 4, "IT IS OVER.|START A NEW|ONE?", 9, 0),
            confirm("NEW CHAMPIONSHIP", 4, 2, "ONE IS ON.|START A NEW|ONE?", 9, 0), row("ARCADE", 2),
            row("RACE SETTINGS", 5), soft("BACK", 0, true)));
        // 2 arcade
        pages.add(page(64, row("START", 15), soft("BACK", 1, true)));
        // 3 options
        pages.add(page(28, option("SOUND", 0, 1, "OFF", "ON"), option("AUTO ACCEL", 1, 1, "ON", "OFF"),
            row("KEYS", 52), confirm("DEFAULT KEYS", -1, 0, "RESTORE THE|DEFAULT KEYS?", 1, 0), soft("BACK", 50, true)));
        // 4 new championship: team choice
        pages.add(page(60, choice(40, teams), soft("NEXT", 14, false), soft("BACK", 1, true)));
        // 5 race settings
        pages.add(page(40, option("LAPS", 4, 1, "2", "3", "5", "7"),
            option("DIRECTION", 7, 0, "RANDOM", "REVERSED", "NORMAL"), soft("BACK", 50, true)));
        // 6 championship hub
        pages.add(page(64, row("NEXT RACE", 11), row("TEAM STANDINGS", 7), row("PILOT STANDINGS", 12),
            confirm("MENU", 0, 0, "SAVE THE|CHAMPIONSHIP?", 11, 6)));
        // 7 team standings
        pages.add(page(0, soft("BACK", 6, true)));
        // 8 single race: track choice
        pages.add(page(88, option("TRACK", 6, 0, STAGES), soft("NEXT", 15, false), soft("BACK", 1, true)));
        // 9 the field
        pages.add(page(48, row("RACE", 72), row("QUALIFY", 71), row("SOLO RUN", 74), row("RACE SETTINGS", 5),
            soft("BACK", 1, true)));
        // 10 pause menu; item 2's label is set by the game
        pages.add(page(48, row("OPTIONS", 3), confirm("QUIT", -1, 0, "QUIT THE RACE?", 10, 0),
            confirm("END RACE", -1, 0, "END THE RACE?", 13, 0), soft("CONTINUE", 76, true)));
        // 11 next championship race
        pages.add(page(80, row("QUALIFY", 71), row("RACE", 73), soft("BACK", 6, true)));
        // 12, 13 pilot standings
        pages.add(page(0, soft("MORE", 13, false), soft("BACK", 6, true)));
        pages.add(page(0, soft("BACK", 6, true)));
        // 14 pilot choice
        pages.add(page(104, choice(54, "PILOT 1", "PILOT 2"), soft("NEXT", 6, false), soft("BACK", 4, true)));
        // 15 team choice for a single race
        pages.add(page(60, choice(5, teams), soft("NEXT", 9, false), soft("BACK", 54, true)));
        // 16..19 unused
        for (int i = 16; i < 20; i++) {
            pages.add(page(0));
        }
        // 20 after a race in arcade
        pages.add(page(56, row("RACE AGAIN", 75), row("MENU", 0)));
        // 21 unused
        pages.add(page(0));
        // 22 pause menu of arcade
        pages.add(page(56, row("OPTIONS", 3), confirm("QUIT", -1, 0, "QUIT THE RACE?", 10, 0),
            soft("CONTINUE", 76, true)));
        out.writeByte(pages.size());
        for (Runnable[] page : pages) {
            y = tops.remove(0);
            out.writeByte(page.length);
            for (Runnable item : page) {
                item.run();
            }
        }
        write("menus", bytes.toByteArray());

        bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(1);
        d.writeInt(strings.size());
        for (String s : strings) {
            d.writeUTF(s);
        }
        write("text", bytes.toByteArray());
        if (strings.size() > 128) {
            throw new IllegalStateException("a byte indexes the strings: at most 128");
        }
    }

    /** The items of a page; rows are laid out downwards from top. */
    static Runnable[] page(int top, Runnable... items)
    {
        tops.add(top);
        return items;
    }

    interface Io
    {
        void run() throws IOException;
    }

    static Runnable item(Io io)
    {
        return () -> {
            try {
                io.run();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
    }

    /** A boxed row that goes to target. */
    static Runnable row(String label, int target)
    {
        return item(() -> head(-1, label, 64, next(16), 1, target, 0));
    }

    /** A soft key button at the bottom, left or right. */
    static Runnable soft(String label, int target, boolean right)
    {
        return item(() -> head(-1, label, 64, 144, right ? 8 : 0, target, 1));
    }

    /** A row that asks first while condition holds; YES does yes, NO does no. */
    static Runnable confirm(String label, int target, int condition, String text, int yes, int no)
    {
        return item(() -> {
            head(-3, label, 64, next(16), 1, target, -1);
            for (int i = 0; i < 4; i++) {
                out.writeShort(0);
            }
            out.writeByte(index(text));
            array(new String[] { "YES", "NO" });
            out.writeShort(yes);
            out.writeShort(no);
            out.writeShort(condition);
            out.writeShort(0);
        });
    }

    /** A two-line option: its label, and below it the value between arrows. */
    static Runnable option(String label, int index, int initial, String... options)
    {
        return item(() -> {
            int at = next(30);
            value(label, at + 1, at + 14, index, initial, options);
        });
    }

    /** A one-line option that shows only its value. */
    static Runnable choice(int index, String... options)
    {
        return item(() -> {
            int at = next(16);
            value("", at, at, index, 0, options);
        });
    }

    static void value(String label, int labelY, int optionY, int index, int initial, String[] options)
        throws IOException
    {
        head(-2, label, 64, labelY, 1, -1, -1);
        out.writeShort(width(64));
        out.writeShort(height(optionY));
        array(options);
        out.writeShort(initial);
        out.writeShort(1);
        out.writeShort(index);
        out.writeShort(width(12));
        out.writeShort(width(116));
        out.writeShort(1);
        out.writeShort(1);
    }

    static int next(int step)
    {
        int at = y;
        y += step;
        return at;
    }

    /** Type, label, x, y, align and target; then the flags unless flags is -1. */
    static void head(int type, String label, int x, int at, int align, int target, int flags) throws IOException
    {
        out.writeByte(type);
        out.writeByte(index(label));
        out.writeShort(width(x));
        out.writeShort(height(at));
        out.writeShort(align);
        out.writeShort(target);
        if (flags >= 0) {
            out.writeShort(flags);
        }
    }

    /** Per mille of the 128 pixel width that MenuItem turns back into x. */
    static int width(int x)
    {
        return ((x + 1) * 1000 + 127) / 128;
    }

    static int height(int at)
    {
        return ((at + 1) * 1000 + 159) / 160;
    }

    /** A string array: its size in 2-byte units, the count, one string index a byte, padding. */
    static void array(String[] items) throws IOException
    {
        int units = (items.length + 2) / 2;
        out.writeByte(units);
        out.writeByte(items.length);
        for (String s : items) {
            out.writeByte(index(s));
        }
        for (int i = 1 + items.length; i < units * 2; i++) {
            out.writeByte(0);
        }
    }

    static int index(String s)
    {
        if (!strings.contains(s)) {
            strings.add(s);
        }
        return strings.indexOf(s);
    }

    // ==== Music ====

    /** /0: the title music, a short tune that loops. */
    static void music() throws Exception
    {
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        int[] notes = { 60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65, 64, 67, 71, 76 };
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 2));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 2 + 2));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, bytes);
        write("0", bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException
    {
        try (FileOutputStream file = new FileOutputStream(new File(dir, name))) {
            file.write(data);
        }
    }
}
