import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Resources and texts. Every resource is the file /r/<id> of the jar; r/0 holds the texts, one a
 * line, and the numeric data files are read with readNumber.
 */
final class Resources {

    private static final Hashtable images = new Hashtable();
    private static String[] texts;

    /** Bytes taken by readNumber; a reader sets it to 0 to measure what it reads. */
    static int bytesRead;

    static DataInputStream stream(int id) throws IOException {
        InputStream in = Resources.class.getResourceAsStream(new StringBuffer().append("/r/").append(id).toString());
        if (in == null) {
            throw new IOException(new StringBuffer().append("r/").append(id).toString());
        }
        return new DataInputStream(in);
    }

    /** Image r/id, kept once loaded; null when it cannot be loaded. */
    static Image image(int id) {
        return keptImage(images, id);
    }

    /** Image r/id from kept, loaded into it on first use; null when it cannot be loaded. */
    static Image keptImage(Hashtable kept, int id) {
        Integer key = new Integer(id);
        Image image = (Image) kept.get(key);
        if (image == null) {
            try {
                image = Image.createImage(new StringBuffer().append("/r/").append(id).toString());
                // Failed loads are not kept, so they are tried again on each call.
                kept.put(key, image);
            } catch (IOException e1) {
            }
        }
        return image;
    }

    static String text(int id) {
        if (texts == null) {
            loadTexts();
        }
        // Ids past the end give an empty text.
        return id < texts.length ? texts[id] : "";
    }

    /** Text id with %0, %1 ... replaced by args. */
    static String text(int id, String[] args) {
        String text = text(id);
        StringBuffer out = new StringBuffer();
        for (int k = 0; k < text.length(); k++) {
            char ch = text.charAt(k);
            // Only one-digit placeholders with an argument are replaced. %5 with two args stays as
            // written.
            if (ch == '%' && k + 1 < text.length() && text.charAt(k + 1) - '0' < args.length && text.charAt(k + 1) >= '0') {
                out.append(args[text.charAt(++k) - '0']);
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    private static void loadTexts() {
        Vector lines = new Vector();
        try {
            DataInputStream in = stream(0);
            // available() is only a first size. The buffer grows to length * 2 + 256, so a hint of
            // 0 starts it at 256.
            byte[] data = new byte[in.available()];
            int length = 0;
            int read;
            while ((read = in.read()) >= 0) {
                if (length == data.length) {
                    byte[] larger = new byte[length * 2 + 256];
                    System.arraycopy(data, 0, larger, 0, length);
                    data = larger;
                }
                data[length++] = (byte) read;
            }
            in.close();
            int start = 0;
            // k runs to length so a last line without a newline is kept. A trailing newline adds
            // one empty text, and a carriage return stays in its line.
            for (int k = 0; k <= length; k++) {
                if (k == length || data[k] == '\n') {
                    lines.addElement(new String(data, start, k - start, "UTF-8"));
                    start = k + 1;
                }
            }
        } catch (IOException e1) {
        }
        // A missing file or a read error leaves no texts, so every text() gives an empty string.
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    /**
     * Reads the next decimal number of a numeric data file: white space separates numbers, and #
     * starts a comment that runs to the end of its line.
     */
    static int readNumber(DataInputStream in) throws IOException {
        int ch;
        boolean comment = false;
        // Bytes up to a space count as white space. A comment runs until the next newline.
        while ((ch = nextByte(in)) == '#' || comment || ch <= ' ') {
            if (ch == '#') {
                comment = true;
            } else if (ch == '\n') {
                comment = false;
            }
        }
        boolean negative = ch == '-';
        int value = negative ? 0 : ch - '0';
        // The ending byte is used up. End of stream throws, even right after a last digit, so a
        // number needs a byte after it.
        while ((ch = nextByte(in)) > ' ') {
            value = value * 10 + ch - '0';
        }
        return negative ? -value : value;
    }

    private static int nextByte(DataInputStream in) throws IOException {
        int ch = in.read();
        if (ch < 0) {
            throw new EOFException();
        }
        // Every byte counts, so readItems can return the table's size in bytes.
        bytesRead++;
        return ch;
    }
}
