import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Word-wrapped text, pages, and the message box.
 */
final class Text {

    private static Font boxFont;
    private static String[] boxLines;
    private static int boxFirst;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;

    /** Lines of text no wider than width, broken at spaces. */
    static String[] wrap(String text, int width, Font font) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // The <= lets the text after the last space count as a word. An empty text gives one empty
        // line.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String wider = new StringBuffer().append(line.toString()).append(' ').append(word).toString();
            // A line only breaks when it already holds something. A single word wider than width
            // stays whole on its own line.
            if (line.length() > 0 && font.stringWidth(wider) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            start = end + 1;
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Those lines in pages of height px. */
    static String[][] pages(String text, int height, int width, Font font) {
        String[] lines = wrap(text, width, font);
        // A page holds at least one line, even when height is less than one font line. For
        // example, 10 lines at 4 a page give pages of 4, 4 and 2.
        int perPage = Math.max(1, height / font.getHeight());
        String[][] pages = new String[(lines.length + perPage - 1) / perPage][];
        for (int k = 0; k < pages.length; k++) {
            pages[k] = new String[Math.min(perPage, lines.length - k * perPage)];
            System.arraycopy(lines, k * perPage, pages[k], 0, pages[k].length);
        }
        return pages;
    }

    /**
     * Sets the message box: text and rectangle, in the small font from the first line. Every
     * caller passes a null font and icon and first line 0.
     */
    static void openBox(Font font, String text, int first, int x, int y, int w, int height, Image icon) {
        // The font is set before setBoxText, which wraps the text with it.
        boxFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = height;
        setBoxText(text);
    }

    /** Sets the text and shows its first line. */
    static void setBoxText(String text) {
        // The width is 4 px less than the box, for the 2 px margin on each side that drawBox uses
        // at boxX + 2.
        boxLines = wrap(text, boxW - 4, boxFont);
        boxFirst = 0;
    }

    /** Moves the first shown line by delta, kept within the text. */
    static void scrollBox(int delta) {
        boxFirst = Math.max(0, Math.min(boxFirst + delta, boxLines.length - shownLines()));
    }

    static void drawBox(Graphics graphics) {
        int y = boxY + 2;
        graphics.setClip(boxX, boxY, boxW, boxH);
        graphics.setFont(boxFont);
        graphics.setColor(16777215);
        // Also bounded by the line count, for text with fewer lines than the box shows.
        for (int k = boxFirst; k < boxFirst + shownLines() && k < boxLines.length; k++) {
            graphics.drawString(boxLines[k], boxX + 2, y, Graphics.TOP | Graphics.LEFT);
            y += boxFont.getHeight();
        }
    }

    /** True when the last line is shown. */
    static boolean boxAtEnd() {
        return boxFirst + shownLines() >= boxLines.length;
    }

    private static int shownLines() {
        // This leaves a 2 px margin at top and bottom. The box shows at least one line, even when
        // it is smaller than one font line.
        return Math.max(1, (boxH - 4) / boxFont.getHeight());
    }
}
