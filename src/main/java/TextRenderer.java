/*
 * Draws text with a bitmap font whose image strip holds every charset glyph side by side. Each
 * character is drawn by clipping to its cell and shifting the whole strip so the glyph lands at
 * the pen position. Text is built in the instance StringBuffer with setText, append and
 * appendPadded, then painted by drawBuffer or drawText, which honour the Graphics anchor bits for
 * right, centre, bottom and middle. setImage must run before any drawing, because the constructor
 * does not set the font image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer
{
    private StringBuffer text;
    private int spacing;
    private FontSet font;
    /**
     * Pixel width of each character, in the same order as charset.
     */
    private byte[] advances;
    private int[] offsets;
    public int lineHeight;
    public int averageWidth;
    public String charset;

    /**
     * Shared by every renderer: drawBuffer copies its text here, growing it for longer text, and
     * sets count, and measureWidth reads only this copy.
     */
    private static char[] chars;
    private static int count;

    public final String toString() {
        return text.toString();
    }

    public final StringBuffer setText(String s) {
        text.setLength(0);
        text.append(s);
        return text;
    }

    public final StringBuffer append(String s) {
        text.append(s);
        return text;
    }

    /**
     * Pads with leading zeros to minWidth, counting up to five digits; 7 with minWidth 3 appends
     * 007, while 1234 with minWidth 3 adds no zeros.
     */
    public final StringBuffer appendPadded(int value, int minWidth) {
        int digits;
        if (value < 10) {
            digits = 1;
        } else if (value < 100) {
            digits = 2;
        } else if (value < 1000) {
            digits = 3;
        } else if (value < 10000) {
            digits = 4;
        } else {
            digits = 5;
        }

        int padding = minWidth - digits;
        for (int i = 0; i < padding; i++) {
            text.append('0');
        }
        text.append(value);
        return text;
    }

    public TextRenderer(byte[] fontData, String charset, int spacing) {
        this.text = new StringBuffer(64);
        this.setFontData(fontData, charset, spacing);
    }

    public final void setImage(FontSet f) {
        this.font = f;
        this.lineHeight = this.font.getHeight();
    }

    public final void setFontData(byte[] advances, String charset, int spacing) {
        this.charset = charset;
        this.spacing = spacing;
        this.advances = advances;
        this.offsets = new int[this.advances.length];

        // each glyph's x offset inside the font image strip
        int totalWidth = 0;
        for (int i = 0; i < this.advances.length; i++) {
            this.offsets[i] = totalWidth;
            totalWidth += this.advances[i];
        }
        // advances must be non-empty or this division throws ArithmeticException; the average
        // width serves spaces and characters missing from charset.
        this.averageWidth = totalWidth / this.advances.length;
    }

    /**
     * Reads the shared copy left by drawBuffer and adds spacing after every character, the last
     * one included; two glyphs of widths 5 and 6 with spacing 1 give 2+5+6 = 13.
     */
    public final int measureWidth() {
        int width = count * this.spacing;
        for (int i = 0; i < count; i++) {
            int idx = this.charset.indexOf(chars[i]);
            width += (idx >= 0) ? this.advances[idx] : this.averageWidth;
        }
        return width;
    }

    public final void drawText(Graphics g, String text, int x, int y, int flags) {
        setText(text);
        drawBuffer(g, x, y, flags);
    }

    public final void drawBuffer(Graphics g, int startX, int y, int flags) {
        int lineStartX = startX;

        count = this.text.length();
        if (count > chars.length) {
            chars = new char[count];
        }
        this.text.getChars(0, count, chars, 0);

        int x = startX;
        // The right anchor (8) wins over horizontal centre (1); with neither bit set, x is the
        // left edge.
        if ((flags & 8) != 0) {
            x -= measureWidth();
        } else if ((flags & 1) != 0) {
            x -= measureWidth() >> 1;
        }

        // The bottom anchor (32) wins over vertical centre (2); with neither bit set, y is the
        // top.
        if ((flags & 32) != 0) {
            y -= this.lineHeight;
        } else if ((flags & 2) != 0) {
            y -= this.lineHeight >> 1;
        }

        Image img = this.font.image;

        for (int i = 0; i < count; i++) {
            char ch = chars[i];

            if (ch == ' ') {
                x += this.averageWidth + this.spacing;
            } else if (ch == '|') {
                // '|' starts a new line
                x = lineStartX;
                y += this.lineHeight;
            } else {
                // A character missing from charset still advances by the average width but draws
                // nothing.
                int idx = this.charset.indexOf(ch);
                int charWidth = (idx < 0) ? this.averageWidth : this.advances[idx];

                if (idx >= 0) {
                    g.setClip(x, y, charWidth, this.lineHeight);
                    // Anchor 20 is TOP|LEFT, and the clip set just above hides every glyph in the
                    // strip except this one.
                    g.drawImage(img, x - this.offsets[idx], y, 20);
                }

                x += charWidth + this.spacing;
            }
        }

        // Restores the full 128x160 screen clip so that later drawing is not cut to the last glyph
        // cell.
        g.setClip(0, 0, 128, 160);
    }

    static {
        chars = new char[64];
    }
}
