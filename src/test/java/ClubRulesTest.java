/*
 * Tests Club's rules directly, without the device: each test builds the club of a world from
 * resource 335 and drives it through runSecond, buy, cheat, save and load, checking money, points,
 * appeal, availability and timers. club() reads the item table first, which reports how many bytes
 * it used; the stream is then reopened and skipped that far so start reads the world's own start
 * data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ClubRulesTest {

    /**
     * Items open at world 0's start; worlds 1 and 2 share startAvailable12, which adds items 12
     * and 16.
     */
    private static final int[] startAvailable0 = {0, 1, 2, 13, 14, 15, 17, 18, 19, 29, 30, 31, 32, 39, 40, 41, 42, 43};
    private static final int[] startAvailable12 = {0, 1, 2, 12, 13, 14, 15, 16, 17, 18, 19, 29, 30, 31, 32, 39, 40, 41, 42, 43};

    /** The club of the world as Party builds it: table, then the start data past the offset. */
    private static Club club(int world) throws Exception {
        Club club = new Club(12345, new int[]{29, 30, 31, 32});
        DataInputStream in = Resources.stream(335);
        // The returned offset is where the start data begins in the same resource.
        int offset = club.readItems(in);
        in.close();
        in = Resources.stream(335);
        in.skip(offset);
        club.start(world, in);
        return club;
    }

    private static void seconds(Club club, int n) {
        for (int k = 0; k < n; k++) {
            club.runSecond();
        }
    }

    @Test
    public void worldStartData() throws Exception {
        int[] money = {400, 1000, 2000};
        for (int world = 0; world < 3; world++) {
            Club club = club(world);
            assertEquals(money[world], club.money());
            assertEquals(0, club.appeal());
            int[] expected = world == 0 ? startAvailable0 : startAvailable12;
            // All 48 items are checked both ways: listed ones must be available and every other
            // one not, and none is held yet.
            for (int item = 0; item < 48; item++) {
                boolean listed = false;
                for (int k = 0; k < expected.length; k++) {
                    listed |= expected[k] == item;
                }
                assertEquals("world " + world + " item " + item, listed, club.isAvailable(item));
                assertFalse(club.isHeld(item));
            }
        }
    }

    @Test
    public void buyingChecksPriceAndPays() throws Exception {
        Club club = club(0);
        assertTrue(club.canAfford(0));
        assertFalse(club.canAfford(1));
        club.buy(0);
        // Item 0 costs 150 of world 0's 400, leaving 250; buying it does not open item 12,
        // setAvailable does.
        assertEquals(250, club.money());
        assertTrue(club.isHeld(0));
        assertFalse(club.isAvailable(12));
        club.setAvailable(12, true);
        assertTrue(club.isAvailable(12));
    }

    @Test
    public void higherTierReplacesLower() throws Exception {
        Club club = club(1);
        club.buy(12);
        club.buy(13);
        assertFalse(club.isHeld(12));
        // Slot 0 of kind 6 now holds 13 and slot 1 is empty, so the kind keeps one item; appeal 12
        // is item 13's alone.
        assertEquals(13, club.heldOfKind(6, 0));
        assertEquals(-1, club.heldOfKind(6, 1));
        assertEquals(12, club.appeal());
    }

    @Test
    public void timedItemEndsWithEvent2() throws Exception {
        Club club = club(1);
        club.buy(30);
        assertEquals(60, club.secondsLeft(11));
        for (int k = 0; k < 59; k++) {
            assertArrayEquals(new int[]{-1, -1}, club.runSecond());
        }
        assertEquals(1, club.secondsLeft(11));
        // Timer 11 starts at 60; 59 steps bring no event ({-1, -1}), and the 60th returns kind 2
        // with item 30 and drops it.
        assertArrayEquals(new int[]{2, 30}, club.runSecond());
        assertFalse(club.isHeld(30));
        assertEquals(0, club.secondsLeft(11));
    }

    @Test
    public void bonusBringsGuestForItsTime() throws Exception {
        Club club = club(1);
        // Item 41 brings guest 45, both on timer 17's 60 seconds.
        club.buy(41);
        assertTrue(club.isHeld(45));
        assertEquals(60, club.secondsLeft(17));
        seconds(club, 60);
        assertFalse(club.isHeld(45));
    }

    @Test
    public void appealDrivesVisitorsMoneyAndPoints() throws Exception {
        Club club = club(1);
        club.buy(12);
        club.buy(16);
        assertEquals(12, club.appeal());
        club.runSecond();
        assertEquals(2, club.visitors());
        // Items 12 and 16 cost 500 together; the first step brings 2 visitors, pays half of them
        // (1) and gives 12 / 8 = 1 point.
        assertEquals(1000 - 500 + 1, club.money());
        assertEquals(1, club.points());
        seconds(club, 19);
        // After 20 steps visitors reach 2 x appeal = 24 and points 20, one a step; easedVisitors
        // holds visitors times 256 and still trails below 24 << 8 = 6144.
        assertEquals(24, club.visitors());
        assertEquals(20, club.points());
        assertTrue(club.easedVisitors > 0 && club.easedVisitors < 24 << 8);
        seconds(club, 5);
        assertEquals(24, club.visitors());
    }

    @Test
    public void chordCannotPlayWhileSounding() throws Exception {
        Club club = club(2);
        assertTrue(club.noneHeld(8));
        club.buy(38);
        assertFalse(club.noneHeld(8));
        // Kind 8 is held by the chord for at most 10 seconds.
        seconds(club, 10);
        assertTrue(club.noneHeld(8));
    }

    @Test
    public void nextWorldRowsArePaidOnly() throws Exception {
        Club club = club(0);
        assertEquals(20000, club.itemColumn(1000, 0));
        assertEquals(30000, club.itemColumn(1001, 0));
        assertFalse(club.canAfford(1000));
        // Two '9' cheats with 2 lift money past the next-world rows' prices.
        club.cheat('9', 2);
        club.cheat('9', 2);
        assertTrue(club.canAfford(1001));
        int money = club.money();
        club.buy(1001);
        assertEquals(money - 30000, club.money());
        // Buying a next-world row takes exactly its price and adds no appeal.
        assertEquals(0, club.appeal());
    }

    @Test
    public void cheatKeysAddMoneyAndPoints() throws Exception {
        Club club = club(1);
        club.cheat('3', 1);
        club.cheat('*', 1);
        // The two cheats together add 6000 money and 300 points.
        assertEquals(1000 + 6000, club.money());
        assertEquals(300, club.points());
    }

    @Test
    public void fanWeightsFollowPlayingTrack() throws Exception {
        Club club = club(1);
        club.runSecond();
        assertArrayEquals(new int[]{256, 0, 0, 0, 0}, club.fanWeights);
        // Slot 0 keeps 96 and the playing track's slot gets 160, 256 in all; each newly bought
        // track must take over from the one before: 29 to slot 1, 30 to 2, 31 to 4, 32 to 3.
        int[][] expected = {{96, 160, 0, 0, 0}, {96, 0, 160, 0, 0}, {96, 0, 0, 0, 160}, {96, 0, 0, 160, 0}};
        for (int k = 0; k < 4; k++) {
            club.buy(29 + k);
            club.runSecond();
            assertArrayEquals(expected[k], club.fanWeights);
        }
    }

    @Test
    public void saveLoadRoundTrip() throws Exception {
        Club club = club(1);
        club.buy(13);
        club.buy(31);
        club.setAvailable(35, true);
        seconds(club, 5);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        club.save(new DataOutputStream(bytes));
        Club copy = club(2);
        // Loading into a club of another world must overwrite all of its state, items and timers
        // included.
        copy.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(club.money(), copy.money());
        assertEquals(club.points(), copy.points());
        assertEquals(club.visitors(), copy.visitors());
        assertEquals(club.easedVisitors, copy.easedVisitors);
        // Track 31's 60 seconds less the 5 steps run before the save.
        assertEquals(55, copy.secondsLeft(11));
        for (int item = 0; item < 48; item++) {
            assertEquals(club.isAvailable(item), copy.isAvailable(item));
            assertEquals(club.isHeld(item), copy.isHeld(item));
        }
    }

    @Test
    public void eventsComeEvery30thSecondWhenOn() throws Exception {
        Club club = club(1);
        club.cheat('9', 1);
        club.buy(13);
        for (int k = 1; k <= 600; k++) {
            // Events go on at second 300, which is itself a multiple of 30 and so brings an event
            // before any track is held.
            if (k == 300) {
                club.eventsOn = true;
            }
            if (k > 300 && k % 30 == 1) {
                // a track plays from here on
                club.buy(29);
            }
            // Read before the step, so kind 10 needs item 39 held when the second begins.
            boolean extra = club.isHeld(39);
            int[] event = club.runSecond();
            // An event comes exactly on each multiple of 30 once events are on, and never
            // otherwise.
            assertEquals("second " + k, club.eventsOn && k % 30 == 0, event[0] != -1);
            // Kind 1 may come only at second 300, the one event drawn before a track is bought.
            assertTrue(event[0] != 1 || k <= 300);
            assertTrue(event[0] != 10 || extra);
            if (event[0] == 14) {
                assertEquals(13, event[1]);
            }
        }
    }

    @Test
    public void randomNumbersStayInRange() {
        Club club = new Club(-7, new int[0]);
        int[] ranges = {1, 2, 6, 513, 65536};
        for (int k = 0; k < 5000; k++) {
            int n = ranges[k % ranges.length];
            int value = club.random(n);
            // Checked across bounds 1 to 65536, from a negative seed.
            assertTrue(value >= 0 && value < n);
        }
    }
}
