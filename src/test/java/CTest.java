/*
 * Checks the PNG writer of c against the desktop's own decoders, and c's sprites drawn on a
 * started device. decode walks the chunks after the signature, checking each CRC-32 and collecting
 * the IDAT data, then inflates that so the zlib checksum is verified, and only then lets ImageIO
 * read the file. The sprite tests build c objects, whose constructor looks up the definitions b_2
 * reads from r/1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class CTest {

    /** Party started in MicroEmulator's device: images load, and Party has read r/1. */
    @BeforeClass
    public static void startDevice() throws Exception {
        new Phone(false, false);
    }

    /** Checks every chunk's CRC-32 and the zlib stream (Inflater checks its Adler-32), then decodes. */
    private static BufferedImage decode(byte[] png) throws Exception {
        // Offset 8 skips the two signature ints c.a writes before its first chunk.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png, 8, png.length - 8));
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] chunk;
        // The loop stops after a chunk with no data; IEND is the last chunk c.a writes and the
        // only empty one.
        do {
            // The length field counts only the data; 4 more bytes take in the chunk type, which
            // the CRC covers as writeChunk computes it.
            chunk = new byte[in.readInt() + 4];
            in.readFully(chunk);
            CRC32 crc = new CRC32();
            crc.update(chunk);
            // writeChunk writes ~crc, the usual final inversion, so it must equal CRC32's value
            // cut to an int.
            assertEquals((int) crc.getValue(), in.readInt());
            if (new String(chunk, 0, 4, "ISO-8859-1").equals("IDAT")) {
                idat.write(chunk, 4, chunk.length - 4);
            }
        } while (chunk.length > 4);
        Inflater inflater = new Inflater();
        inflater.setInput(idat.toByteArray());
        // 1 << 20 bytes is far more room than needed: the 30 x 30 RGBA test inflates to 30 rows of
        // 121 bytes, 3630 in all. finished() holds only once the stream's end and Adler-32 were
        // read.
        inflater.inflate(new byte[1 << 20]);
        assertTrue(inflater.finished());
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    @Test
    public void glowIndexZeroIsClear() throws Exception {
        // Each entry's top byte goes to tRNS and the rest to PLTE, so getRGB must give back the
        // entry whole, alpha included.
        int[] palette = {0, -33024, -256};
        // Only the first 100 bytes are read: with a palette c.a takes one index byte a pixel.
        byte[] pixels = new byte[10 * 10 * 4];
        // Pixel k sits at column k % 10, row k / 10, with index k % 3; k = 23 is (3, 2) with entry
        // 2.
        for (int k = 0; k < 100; k++) {
            pixels[k] = (byte) (k % 3);
        }
        BufferedImage image = decode(c.a(palette, pixels, 10, 10, -1, 0));
        for (int k = 0; k < 100; k++) {
            assertEquals(palette[k % 3], image.getRGB(k % 10, k / 10));
        }
    }

    /** The largest ring Party makes, 30 x 30 RGBA. */
    @Test
    public void ringKeepsItsAlpha() throws Exception {
        byte[] pixels = new byte[30 * 30 * 4];
        for (int k = 0; k < pixels.length; k++) {
            // Every fourth byte is a pixel's alpha, set to its pixel number k >> 2 cut to a byte;
            // the colour bytes are 255. Pixel 257 owns bytes 1028 to 1031 and gets alpha 1, read
            // back as 0x01ffffff.
            pixels[k] = (byte) ((k & 3) == 3 ? k >> 2 : -1);
        }
        BufferedImage image = decode(c.a(null, pixels, 30, 30, 255, 0));
        for (int k = 0; k < 30 * 30; k++) {
            assertEquals((k & 255) << 24 | 0xffffff, image.getRGB(k % 30, k / 30));
        }
    }

    /** The colour of the frame the sprite shows n ms on. */
    private static int shown(c sprite, int n) {
        // Drawing with the pivot as the draw point puts the frame's top left at (0, 0), so the one
        // pixel is that frame's top-left pixel.
        Image image = Image.createImage(1, 1);
        sprite.a(image.getGraphics(), sprite.b(), sprite.c_3(), n);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0];
    }

    @Test
    public void framesFollowTheFrameTime() {
        // dancer 28: frames 28 and 29, 300 ms each
        c sprite = new c(0, 28);
        int first = shown(sprite, 0);
        sprite.a(299);
        assertEquals(first, shown(sprite, 0));
        // 300 ms in, the index is 300 / 300 % 2 = 1, the second frame.
        sprite.a(1);
        int second = shown(sprite, 0);
        assertTrue(first != second);
        assertEquals(first, shown(sprite, 300));
        sprite.a(300);
        assertEquals(first, shown(sprite, 0));
        // The new frame time leaves the elapsed time at 0; then (0 + 100) % 200 = 100 and 100 /
        // 100 = 1 gives the second frame.
        sprite.b(100);
        sprite.a(100);
        assertEquals(second, shown(sprite, 0));
    }

    @Test
    public void frameTopLeftIsDrawPointLessPivot() {
        c sprite = new c(0, 17);
        Image image = Image.createImage(128, 149);
        sprite.a(image.getGraphics(), 20, 30);
        int[] pixels = new int[2];
        // Reads the pixel just left of the frame's top left and the top left itself; a new mutable
        // image starts white (-1), so the frame must cover the second and not the first.
        image.getRGB(pixels, 0, 2, 19 - sprite.b(), 30 - sprite.c_3(), 2, 1);
        assertEquals(-1, pixels[0]);
        assertTrue(pixels[1] != -1);
    }

    /** Every sprite Party makes is defined, with frames that load, and has the points Party reads. */
    @Test
    public void partySpritesAreDefined() {
        // Negative ids stand for layouts (type 1), positive ones for animations (type 0).
        int[] ids = {13, 15, 17, 19, 21, 23, 25, 28, 31, 34, 37, 40, 43, 46, 48, 51, 54, 57, 60, 62, 64, 68, 72, 76, 79,
                83, 86, -301, -303, -305, -307, -308, -309, -313, -317, -320, -322, -324, -325, -327, -329, -330, -331,
                -332, -333, -334};
        for (int k = 0; k < ids.length; k++) {
            // d() is the first frame's width, so this throws if a_3 gave null for that frame.
            assertTrue(new c(ids[k] < 0 ? 1 : 0, Math.abs(ids[k])).d() > 0);
        }
        assertEquals(8, new c(1, 303).a_2().length);
        assertEquals(1, new c(0, 19).a_2().length);
        assertTrue(new c(1, 317).a_2().length >= 2 && new c(1, 332).a_2().length >= 2);
    }
}
