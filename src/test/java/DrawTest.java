/*
 * Checks what the game draws by reading pixels back from the phone's screen image and comparing
 * them with the colour at the centre of resource images, since each of those images is a single
 * colour. Each test drives a fresh Phone with keys, commands and timed runs, reads game fields by
 * name through it, and then samples single pixels or counts matching pixels in screen rectangles.
 * The helpers build on one another: color samples a resource image, count tallies masked pixels,
 * and seen looks for any of several images below the top bar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * What Party draws, read from the canvas picture. Every placeholder image is one colour, so a
 * sprite's colour on screen tells that it was drawn.
 */
public class DrawTest {

    /** Dancer slots in room coordinates (sprite 303's points). */
    private static final int[] SLOT_X = {58, 49, 67, 58, 40, 76, 49, 67};
    /**
     * Pairs with SLOT_X by index, so slot k sits at (SLOT_X[k], SLOT_Y[k]) in the room; adding
     * camX and camY gives its screen pixel.
     */
    private static final int[] SLOT_Y = {72, 82, 82, 90, 90, 90, 98, 98};
    /** Dancer sprites by slot value. */
    private static final int[] SPRITES = {31, 28, 43, 46, 37, 40};

    /**
     * Runs Phone.wipe before every test, so no test depends on what an earlier one stored.
     */
    @Before
    public void newPhone() throws Exception {
        Phone.wipe();
    }

    /** The colour of image id, read from a copy drawn into a mutable image. */
    private static int color(int id) {
        // Resource images are sampled after being drawn into a mutable image, and getRGB is then
        // read from that copy.
        Image image = Resources.image(id);
        Image copy = Image.createImage(image.getWidth(), image.getHeight());
        // Anchor 20 is Graphics.TOP | LEFT (16 + 4), so the copy lines up pixel for pixel with the
        // source.
        copy.getGraphics().drawImage(image, 0, 0, 20);
        // Samples the centre pixel; for a 16x10 image that is (8, 5).
        return rgb(copy, image.getWidth() / 2, image.getHeight() / 2);
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Dropping the alpha byte lets results compare directly with 24-bit colours such as
        // 0xc00000.
        return pixel[0] & 0xffffff;
    }

    private static int rgb(Phone phone, int x, int y) {
        return rgb(phone.screen(), x, y);
    }

    /** Pixels of colour rgb in the rectangle. */
    private static int count(Phone phone, int rgb, int x, int y, int w, int h) {
        // A full 0xffffff mask demands an exact colour match.
        return count(phone, 0xffffff, rgb, x, y, w, h);
    }

    /** Pixels whose bits in mask are value; text is drawn smoothed, so it is found by mask 0xc0c0c0. */
    private static int count(Phone phone, int mask, int value, int x, int y, int w, int h) {
        int[] pixels = new int[w * h];
        // A scan length of w packs row r of the rectangle at offset r * w in pixels.
        phone.screen().getRGB(pixels, 0, w, x, y, w, h);
        int count = 0;
        for (int k = 0; k < pixels.length; k++) {
            // With mask 0xc0c0c0 and value 0xc00000, a smoothed pixel 0xd03010 counts, because
            // 0xd03010 & 0xc0c0c0 is 0xc00000.
            count += (pixels[k] & mask) == value ? 1 : 0;
        }
        return count;
    }

    /** True when one of the images (or, given negative, the colour -id) shows below the top bar. */
    private static boolean seen(Phone phone, int[] ids) {
        for (int k = 0; k < ids.length; k++) {
            // The rectangle covers rows 15 to 175 across the full width. A negative id such as
            // -65280 is searched for as colour 65280. The method returns at the first id found.
            if (count(phone, ids[k] < 0 ? -ids[k] : color(ids[k]), 0, 15, 176, 161) > 0) {
                return true;
            }
        }
        return false;
    }

    /** Hands the update step an event as the club's second would. */
    private static void event(Phone phone, int kind) throws Exception {
        // The event and pendingKey fields are written by name; the run that follows lets the
        // update step pick them up.
        phone.set("event", new int[]{kind, -1});
        phone.set("pendingKey", Integer.valueOf(1));
        phone.run(40, 40);
    }

    private static Object textField(String name) throws Exception {
        // The field is static, so get(null) reads it without an instance.
        Field field = Text.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void cardsSlideInAndChangeAfterEachSlideWorldsNotReachedAreLockedWelcomeFirst() throws Exception {
        Phone phone = new Phone(false, false).until(4).key(Phone.FIRE);
        int card = color(21);
        // While the card is still far off (cardSlide at 200 or more), the centre must not yet show
        // the card's colour.
        while (phone.number("cardSlide") > 0) {
            assertTrue(phone.number("cardSlide") < 200 || rgb(phone, 88, 88) != card);
            phone.run(40, 40);
        }
        assertEquals(card, rgb(phone, 88, 88));
        // the welcome over the card
        phone.run(1000, 40);
        // The box rectangle holds 100 * 80 = 8000 pixels, so more than 4000 means over half of it
        // is that colour.
        assertTrue(count(phone, 6978635, 38, 48, 100, 80) > 4000);
        assertEquals(Resources.text(92), String.join(" ", (String[]) textField("boxLines")));
        // Bounded to 20 presses, so a stuck stage fails the test instead of looping forever.
        for (int k = 0; k < 20 && phone.number("stage") == 0; k++) {
            phone.key(Phone.FIRE);
        }
        phone.run(200, 40);
        assertEquals(card, rgb(phone, 88, 88));
        // No pixel whose high bits match 0xc00000 in the top 48 rows, so that smoothed text is
        // absent.
        assertEquals(0, count(phone, 0xc0c0c0, 0xc00000, 0, 0, 176, 48));
        // a second right during the slide is ignored
        phone.key(Phone.RIGHT).key(Phone.RIGHT);
        assertEquals(1, phone.number("world"));
        // The centre is read straight after the keys, while the new card is still sliding.
        assertTrue(rgb(phone, 88, 88) != color(23));
        phone.run(800, 40);
        assertEquals(color(282), rgb(phone, 88, 88));
        // The next card is checked 30 px to the right of the centre.
        assertEquals(color(23), rgb(phone, 118, 88));
        assertTrue(count(phone, 0xc0c0c0, 0xc00000, 0, 0, 176, 48) > 0);
        // The first LEFT comes after the slide to world 2 ends, and the second LEFT arrives
        // mid-slide, leaving world at 1.
        phone.key(Phone.RIGHT).run(800, 40).key(Phone.LEFT).key(Phone.LEFT);
        assertEquals(1, phone.number("world"));
        phone.run(800, 40).key(Phone.LEFT).run(800, 40);
        assertEquals(0, phone.number("world"));
        assertEquals(card, rgb(phone, 88, 88));
    }

    @Test
    public void loadBarThenTheRoomWithItsDancersAndTheTopBar() throws Exception {
        Phone phone = new Phone(false, false).until(4).key(Phone.FIRE).run(3000, 40);
        for (int k = 0; k < 20 && phone.number("stage") == 0; k++) {
            phone.key(Phone.FIRE);
        }
        phone.run(1000, 40).press(Phone.FIRE);
        // Steps 40 ms at a time until the screen leaves 7; the next assert requires it to reach
        // 11.
        while (phone.number("screen") == 7) {
            phone.run(40, 40);
        }
        assertEquals(11, phone.number("screen"));
        phone.run(40, 40);
        assertEquals(100, phone.number("loadPct"));
        phone.run(1000, 40).settle();
        // Each of these images must show somewhere below the top bar once the room has loaded.
        int[] room = {208, 220, 222, 226, 130, 244, 246, 236, 309, 331, 334};
        for (int k = 0; k < room.length; k++) {
            assertTrue("image " + room[k], seen(phone, new int[]{room[k]}));
        }
        // the dancer steps through both frames
        int[] slots = (int[]) phone.get("unitSlots");
        // Finds the first occupied slot; -1 marks an empty slot, so at least one dancer must be
        // present.
        int slot = 0;
        while (slots[slot] == -1) {
            slot++;
        }
        Set shown = new HashSet();
        for (int k = 0; k < 20; k++) {
            // Twenty 40 ms steps sample the slot's screen pixel over 800 ms, collecting every
            // colour shown there.
            shown.add(Integer.valueOf(rgb(phone.run(40, 40), phone.number("camX") + SLOT_X[slot], phone.number("camY") + SLOT_Y[slot])));
        }
        // The slot value indexes SPRITES, and the second frame is the next id; value 2 gives 43
        // and 44.
        int id = SPRITES[slots[slot]];
        assertTrue(shown.contains(Integer.valueOf(color(id))) && shown.contains(Integer.valueOf(color(id + 1))));
        // the top bar: money digits, score sprite, trend arrow up once visitors come, points icon
        phone.club().buy(0);
        phone.run(3000, 250).settle();
        // Looks for pixels with the high bits set in all three channels within the money area (x 8
        // to 37, rows 0 to 14).
        assertTrue(count(phone, 0xc0c0c0, 0xc0c0c0, 8, 0, 30, 15) > 0);
        int[] bar = {64, 266, 300};
        for (int k = 0; k < bar.length; k++) {
            assertTrue("image " + bar[k], count(phone, color(bar[k]), 0, 0, 176, 15) > 0);
        }
        // Image 264 must be absent from the top bar while images 64, 266 and 300 are present.
        assertEquals(0, count(phone, color(264), 0, 0, 176, 15));
    }

    @Test
    public void eachHeldItemIsDrawnAndDancersInOddSlotsAreOutOfStep() throws Exception {
        Phone phone = new Phone(true, false).play().command(7);
        Club club = phone.club();
        // Nine cheat calls are made before anything is bought.
        for (int k = 0; k < 9; k++) {
            club.cheat('9', 0);
        }
        // item, then the images (or -colour) that show it
        int[][] cases = {{0, 320}, {5, -65280}, {6, 68, 69}, {7, -14238083}, {8, 317}, {9, 48, 49}, {12, 202, 203, 204, 205, 206},
            {16, 72, 73}, {17, 76, 77}, {39, 17, 18}, {40, 34, 35, 36}, {41, 301}, {41, 86, 87}, {42, 15, 16}, {43, 13, 14}};
        for (int k = 0; k < cases.length; k++) {
            // Drops the item number, keeping only the ids or negative colours to look for.
            int[] ids = new int[cases[k].length - 1];
            System.arraycopy(cases[k], 1, ids, 0, ids.length);
            // the guest comes with its bonus, held in the case before
            assertFalse("item " + cases[k][0], seen(phone, ids) && (k == 0 || cases[k - 1][0] != cases[k][0]));
            club.buy(cases[k][0]);
            // Gives each purchase 1250 ms before the screen is checked.
            phone.run(1250, 250).settle();
            assertTrue("item " + cases[k][0], seen(phone, ids));
        }
        club.buy(15);
        club.buy(19);
        phone.run(2000, 250).settle();
        int[] slots = (int[]) phone.get("unitSlots");
        Object[] units = (Object[]) phone.get("unitSprites");
        int odd = 0;
        for (int k = 0; k < slots.length; k++) {
            if (slots[k] != -1) {
                Object sprite = slots[k] == 8 ? phone.get("specialSprite") : units[slots[k]];
                // Odd slots are shifted 251 ms. With time 300 and frameTime 250, an even slot
                // gives 300 / 250 % 2 = 1 and an odd slot gives 551 / 250 % 2 = 0.
                int time = ((Integer) Phone.get(sprite, "time")).intValue() + (k & 1) * 251;
                int frame = time / ((Integer) Phone.get(sprite, "frameTime")).intValue() % 2;
                // Slot value 8 draws specialSprite, whose frames start at id 86.
                int id = slots[k] == 8 ? 86 : SPRITES[slots[k]];
                assertEquals("slot " + k, color(id + frame), rgb(phone, phone.number("camX") + SLOT_X[k], phone.number("camY") + SLOT_Y[k]));
                // Counts occupied odd slots, so the test proves at least one out-of-step dancer
                // was checked.
                odd += k & 1;
            }
        }
        assertTrue(odd > 0);
    }

    @Test
    public void boughtTrackShowsItsVehicleAndBeatIconAndTheChordSparks() throws Exception {
        Phone phone = new Phone(false, false).play().tutorial();
        Club club = phone.club();
        // With events off, no alert changes the room while the tracks and the chord are checked.
        club.eventsOn = false;
        assertTrue(seen(phone, new int[]{54, 55}));
        assertTrue(seen(phone, new int[]{62, 63}));
        // Runs until beatFlash reaches 0, after which the beat icon must be gone.
        while (phone.number("beatFlash") > 0) {
            phone.run(250, 250).settle();
        }
        assertFalse(seen(phone, new int[]{62, 63}));
        // Each pair is a track item and the first frame id of its vehicle; either frame is
        // accepted.
        int[][] tracks = {{30, 57}, {31, 51}, {32, 60}};
        for (int k = 0; k < tracks.length; k++) {
            club.buy(tracks[k][0]);
            phone.run(500, 250);
            int shown = rgb(phone, phone.number("camX") + 108, phone.number("camY") + 69);
            assertTrue("track " + tracks[k][0], shown == color(tracks[k][1]) || shown == color(tracks[k][1] + 1));
        }
        club.setAvailable(38, true);
        club.cheat('9', 0);
        phone.run(1000, 250).settle();
        // the first select on the chord shows its hint, the next plays it
        for (int k = 0; k < 4 && !club.isHeld(38); k++) {
            // In view mode the first FIRE leaves it, so the menu can be moved.
            if (((Boolean) phone.get("viewMode")).booleanValue()) {
                phone.key(Phone.FIRE);
            }
            // Moves right at most six times looking for selMenu 4.
            for (int q = 0; q < 6 && phone.number("selMenu") != 4; q++) {
                phone.key(Phone.RIGHT).run(240, 40);
            }
            // No spark colour may show before the chord is played.
            assertEquals(0, count(phone, color(92), 0, 0, 176, 176));
            phone.key(Phone.FIRE).settle();
        }
        int sparks = 0;
        for (int k = 0; k < 40; k++) {
            // Sums spark pixels over 40 steps of 40 ms, so sparks seen in any single frame count.
            sparks += count(phone.run(40, 40), color(92), 0, 0, 176, 176);
        }
        // The failure message reports whether the chord is held and the sparksOn value.
        assertTrue(club.isHeld(38) + " " + phone.get("sparksOn"), sparks > 0);
    }

    @Test
    public void alertsBlackOutTheRoomOrShakeIt() throws Exception {
        Phone phone = new Phone(false, false).play();
        int floor = color(331);
        event(phone, 9);
        for (int k = 0; k < 10; k++) {
            // The room is dark while alertTimer / 150 is even: 320 gives 2, which is dark, while
            // 170 gives 1, which is lit. Dark means no floor pixels below the bar.
            boolean dark = phone.run(40, 40).number("alertTimer") / 150 % 2 == 0;
            assertEquals(dark, count(phone, floor, 0, 15, 176, 161) == 0);
        }
        phone.run(5000, 250).settle();
        // the stage's top edge stays put, then jumps during a bonus alert
        Set tops = new HashSet();
        for (int k = 0; k < 10; k++) {
            // Ten samples of the stage's top row must all be equal before the event.
            tops.add(Integer.valueOf(top(phone.run(40, 40), color(309))));
        }
        assertEquals(1, tops.size());
        event(phone, 8);
        for (int k = 0; k < 10; k++) {
            tops.add(Integer.valueOf(top(phone.run(40, 40), color(309))));
        }
        assertTrue(tops.size() > 1);
    }

    /** The first row showing rgb in the stage's column. */
    private static int top(Phone phone, int rgb) throws Exception {
        // Scans rows 15 to 175 of column camX + 108, returning -1 when the colour never appears.
        for (int y = 15; y < 176; y++) {
            if (rgb(phone, phone.number("camX") + 108, y) == rgb) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void freeLookHidesTheMenuBar() throws Exception {
        Phone phone = new Phone(false, false).play();
        // Mask 0xffffff with value 0 counts black pixels in rows 130 to 175, where the menu bar is
        // drawn.
        assertTrue(count(phone, 0xffffff, 0, 130, 176, 46) > 0);
        phone.command(7);
        assertTrue(((Boolean) phone.get("viewMode")).booleanValue());
        assertEquals(0, count(phone, 0xffffff, 0, 130, 176, 46));
    }

    @Test
    public void onASmallScreenTheWelcomeAndHeldArrowsScrollWithinTheRoom() throws Exception {
        // there the first launch's welcome is longer than its box, and up and down scroll it
        Phone phone = new Phone(false, false, 120, 130).until(4).key(Phone.FIRE).run(2000, 40);
        // The box has not reached its end, so there is text left to scroll.
        assertFalse(Text.boxAtEnd());
        phone.key(Phone.DOWN);
        assertEquals(1, ((Integer) textField("boxFirst")).intValue());
        phone.key(Phone.UP);
        assertEquals(0, ((Integer) textField("boxFirst")).intValue());
        phone.play().command(7);
        assertTrue(((Boolean) phone.get("scrollH")).booleanValue() && ((Boolean) phone.get("scrollV")).booleanValue());
        hold(phone, Phone.RIGHT, 3000);
        // Holding RIGHT for 3 s stops camX at 120 - 128 = -8.
        assertEquals(120 - 128, phone.number("camX"));
        hold(phone, Phone.LEFT, 3000);
        assertEquals(0, phone.number("camX"));
        int camY = phone.number("camY");
        hold(phone, Phone.DOWN, 3000);
        assertTrue(phone.number("camY") < camY);
        // Holding DOWN stops camY at 130 - 149 = -19, below its starting value.
        assertEquals(130 - 149, phone.number("camY"));
    }

    private static void hold(Phone phone, int key, int ms) {
        // Pressing and releasing on the canvas around the run keeps the key down for the whole
        // run, unlike a single key tap.
        GameMIDlet.canvas.keyPressed(key);
        phone.run(ms, 40);
        GameMIDlet.canvas.keyReleased(key);
    }
}
