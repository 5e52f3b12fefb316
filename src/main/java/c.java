import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites and images. A sprite is an animation (type 0) or a still layout (type 1) defined in r/1:
 * frame images, frame time, pivot and points. Its images are kept in this class's own table until
 * a_4 drops them, so a level's images can be let go at once.
 */
final class c {

    /** Definitions by type, keyed by sprite id: rows {frame time, pivot x, pivot y}, frame ids, points. */
    private static final Hashtable[] definitions = {new Hashtable(), new Hashtable()};
    /**
     * This one table serves every sprite, and a_4 empties it for all of them at once.
     */
    private static final Hashtable images = new Hashtable();

    private final Image[] frames;
    private final int[][] points;
    private final int pivotX;
    private final int pivotY;
    private int frameTime;
    /** ms into the animation's cycle. */
    private int time;

    /**
     * Reads r/1: a section of animations, then one of layouts, each ended by a 0. A definition is
     * id, frame time, pivot x and y, frame count and the frames' image ids, point count and the
     * points as id, x, y, w, h.
     */
    static void b_2() throws IOException {
        DataInputStream in = Resources.stream(1);
        // The type 0 section comes first, then type 1. A 0 id ends each section, so 0 is never a
        // sprite id.
        for (int type = 0; type < 2; type++) {
            int id;
            while ((id = Resources.readNumber(in)) != 0) {
                int[] header = readNumbers(in, 3);
                int[] frameIds = readNumbers(in, Resources.readNumber(in));
                // Rows 0 and 1 hold the header and the frame ids; the points start at row 2.
                int[][] definition = new int[2 + Resources.readNumber(in)][];
                definition[0] = header;
                definition[1] = frameIds;
                for (int k = 2; k < definition.length; k++) {
                    definition[k] = readNumbers(in, 5);
                }
                definitions[type].put(new Integer(id), definition);
            }
        }
        in.close();
    }

    private static int[] readNumbers(DataInputStream in, int count) throws IOException {
        int[] numbers = new int[count];
        for (int k = 0; k < count; k++) {
            numbers[k] = Resources.readNumber(in);
        }
        return numbers;
    }

    /** Image r/id, kept until a_4; null when it cannot be loaded. */
    static Image a_3(int id) {
        return Resources.keptImage(images, id);
    }

    static void a_4() {
        images.clear();
    }

    /**
     * A PNG file of the pixels. With a palette (ARGB entries) it is colour type 3, one index byte a
     * pixel, the entries' alpha written as tRNS; without, colour type 6, 4 bytes (RGBA) a pixel.
     * Party's two calls keep the pixels' own alpha (alpha -1 or 255) and leave the rows unfiltered
     * (filter 0), and their images fit in one stored deflate block.
     */
    static byte[] a(int[] palette, byte[] pixels, int w, int h, int alpha, int filter) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(chunk);
        try {
            // The 8-byte PNG signature.
            out.writeInt(0x89504e47);
            out.writeInt(0x0d0a1a0a);
            data.writeInt(0x49484452); // IHDR
            data.writeInt(w);
            data.writeInt(h);
            // Bit depth is 8. The byte and short that follow set the compression, filter and
            // interlace methods to 0.
            data.writeByte(8);
            data.writeByte(palette == null ? 6 : 3);
            data.writeByte(0);
            data.writeShort(0);
            // writeChunk empties the buffer, so each chunk starts fresh.
            writeChunk(out, chunk);
            int pixelBytes = 4;
            if (palette != null) {
                pixelBytes = 1;
                data.writeInt(0x504c5445); // PLTE
                for (int k = 0; k < palette.length; k++) {
                    // Each entry is written as RGB: the byte of >> 16 gives red, and the short
                    // gives green then blue. The alpha goes to tRNS.
                    data.writeByte(palette[k] >> 16);
                    data.writeShort(palette[k]);
                }
                writeChunk(out, chunk);
                data.writeInt(0x74524e53); // tRNS
                for (int k = 0; k < palette.length; k++) {
                    data.writeByte(palette[k] >>> 24);
                }
                writeChunk(out, chunk);
            }
            // zlib stream of one final stored deflate block, then the Adler-32
            int rowLength = w * pixelBytes + 1;
            // Each row is a filter byte followed by its pixels. For example, a 10-pixel RGBA row
            // is 41 bytes, and a 30 x 30 RGBA image is 121 x 30 = 3630 bytes.
            int length = rowLength * h;
            int sum = 1;
            int sumOfSums = 0;
            data.writeInt(0x49444154); // IDAT
            // This is the zlib header: deflate, with a header check value that divides by 31.
            data.writeShort(0x7801);
            // BFINAL is 1 and BTYPE is 00, giving one stored block. LEN and then NLEN follow, low
            // byte first. A stored block holds at most 65535 bytes, so length must fit in 16 bits.
            data.writeByte(1);
            data.writeByte(length);
            data.writeByte(length >> 8);
            data.writeByte(~length);
            data.writeByte(~length >> 8);
            for (int k = 0; k < length; k++) {
                // An x of -1 marks the row's filter byte, which is written as 0.
                int x = k % rowLength - 1;
                // The pixels are read with rowLength - 1 bytes a row. For example, with w 10 and
                // RGBA, k 42 is row 1, x 0, which is pixels[40].
                int value = x >= 0 ? pixels[k / rowLength * (rowLength - 1) + x] & 255 : 0;
                data.writeByte(value);
                // This is the Adler-32 of the uncompressed bytes, taken modulo 65521.
                sum = (sum + value) % 65521;
                sumOfSums = (sumOfSums + sum) % 65521;
            }
            // Big-endian, with the sum of sums in the high half.
            data.writeInt(sumOfSums << 16 | sum);
            writeChunk(out, chunk);
            data.writeInt(0x49454e44); // IEND
            writeChunk(out, chunk);
        } catch (IOException e1) {
        }
        return file.toByteArray();
    }

    /** Writes the chunk collected in chunk (type and data) with its length and CRC-32, and empties it. */
    private static void writeChunk(DataOutputStream out, ByteArrayOutputStream chunk) throws IOException {
        byte[] bytes = chunk.toByteArray();
        chunk.reset();
        // The standard reflected CRC-32, polynomial 0xedb88320. It covers the chunk type and data
        // but not the length.
        int crc = -1;
        for (int k = 0; k < bytes.length; k++) {
            crc ^= bytes[k] & 255;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc >>> 1 ^ (crc & 1) * 0xedb88320;
            }
        }
        // The length leaves out the 4 type bytes.
        out.writeInt(bytes.length - 4);
        out.write(bytes);
        out.writeInt(~crc);
    }

    c(int type, int id) {
        // An id that is not defined gives a null definition and throws here.
        int[][] definition = (int[][]) definitions[type].get(new Integer(id));
        frameTime = definition[0][0];
        pivotX = definition[0][1];
        pivotY = definition[0][2];
        frames = new Image[definition[1].length];
        for (int k = 0; k < frames.length; k++) {
            frames[k] = a_3(definition[1][k]);
        }
        points = new int[definition.length - 2][];
        System.arraycopy(definition, 2, points, 0, points.length);
    }

    void a(int elapsed) {
        // This keeps time within one cycle. For example, 2 frames of 300 ms run time from 0 to
        // 599. frameTime must be above 0, and there must be at least one frame.
        time = (time + elapsed) % (frameTime * frames.length);
    }

    void a(Graphics graphics, int x, int y) {
        a(graphics, x, y, 0);
    }

    /** Draws the frame shown n ms further into the animation, its pivot at x, y. */
    void a(Graphics graphics, int x, int y, int n) {
        // Frame k shows from k * frameTime. For example, with 300 ms frames, time 450 shows frame
        // 1.
        graphics.drawImage(frames[(time + n) / frameTime % frames.length], x - pivotX, y - pivotY,
                Graphics.TOP | Graphics.LEFT);
    }

    /** The points, rows {id, x, y, w, h} relative to the frame's top left. */
    int[][] a_2() {
        return points;
    }

    int b() {
        return pivotX;
    }

    int c_3() {
        return pivotY;
    }

    /**
     * The size is taken from frame 0 only.
     */
    int d() {
        return frames[0].getWidth();
    }

    int e() {
        return frames[0].getHeight();
    }

    int f() {
        return frameTime;
    }

    void b(int frameTime) {
        this.frameTime = frameTime;
    }
}
