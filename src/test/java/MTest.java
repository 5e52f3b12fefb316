import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class MTest {

    private static final int[] startAvailable0 = {0, 1, 2, 13, 14, 15, 17, 18, 19, 29, 30, 31, 32, 39, 40, 41, 42, 43};
    private static final int[] startAvailable12 = {0, 1, 2, 12, 13, 14, 15, 16, 17, 18, 19, 29, 30, 31, 32, 39, 40, 41, 42, 43};

    /** The club of the world as Party builds it: table, then the start data past the offset. */
    private static m club(int world) throws Exception {
        m club = new m(12345, new int[]{29, 30, 31, 32});
        DataInputStream in = Resources.stream(335);
        int offset = club.a(in);
        in.close();
        in = Resources.stream(335);
        in.skip(offset);
        club.a(world, in);
        return club;
    }

    private static void seconds(m club, int n) {
        for (int k = 0; k < n; k++) {
            club.a();
        }
    }

    @Test
    public void worldStartData() throws Exception {
        int[] money = {400, 1000, 2000};
        for (int world = 0; world < 3; world++) {
            m club = club(world);
            assertEquals(money[world], club.e());
            assertEquals(0, club.a_5());
            int[] expected = world == 0 ? startAvailable0 : startAvailable12;
            for (int item = 0; item < 48; item++) {
                boolean listed = false;
                for (int k = 0; k < expected.length; k++) {
                    listed |= expected[k] == item;
                }
                assertEquals("world " + world + " item " + item, listed, club.a(item));
                assertFalse(club.b(item));
            }
        }
    }

    @Test
    public void buyingChecksPriceAndPays() throws Exception {
        m club = club(0);
        assertTrue(club.c(0));
        assertFalse(club.c(1));
        club.a_3(0);
        assertEquals(250, club.e());
        assertTrue(club.b(0));
        assertFalse(club.a(12));
        club.a(12, true);
        assertTrue(club.a(12));
    }

    @Test
    public void higherTierReplacesLower() throws Exception {
        m club = club(1);
        club.a_3(12);
        club.a_3(13);
        assertFalse(club.b(12));
        assertEquals(13, club.a(6, 0));
        assertEquals(-1, club.a(6, 1));
        assertEquals(12, club.a_5());
    }

    @Test
    public void timedItemEndsWithEvent2() throws Exception {
        m club = club(1);
        club.a_3(30);
        assertEquals(60, club.b_2(11));
        for (int k = 0; k < 59; k++) {
            assertArrayEquals(new int[]{-1, -1}, club.a());
        }
        assertEquals(1, club.b_2(11));
        assertArrayEquals(new int[]{2, 30}, club.a());
        assertFalse(club.b(30));
        assertEquals(0, club.b_2(11));
    }

    @Test
    public void bonusBringsGuestForItsTime() throws Exception {
        m club = club(1);
        club.a_3(41);
        assertTrue(club.b(45));
        assertEquals(60, club.b_2(17));
        seconds(club, 60);
        assertFalse(club.b(45));
    }

    @Test
    public void appealDrivesVisitorsMoneyAndPoints() throws Exception {
        m club = club(1);
        club.a_3(12);
        club.a_3(16);
        assertEquals(12, club.a_5());
        club.a();
        assertEquals(2, club.d());
        assertEquals(1000 - 500 + 1, club.e());
        assertEquals(1, club.b());
        seconds(club, 19);
        assertEquals(24, club.d());
        assertEquals(20, club.b());
        assertTrue(club.a_4 > 0 && club.a_4 < 24 << 8);
        seconds(club, 5);
        assertEquals(24, club.d());
    }

    @Test
    public void chordCannotPlayWhileSounding() throws Exception {
        m club = club(2);
        assertTrue(club.d_3(8));
        club.a_3(38);
        assertFalse(club.d_3(8));
        seconds(club, 10);
        assertTrue(club.d_3(8));
    }

    @Test
    public void nextWorldRowsArePaidOnly() throws Exception {
        m club = club(0);
        assertEquals(20000, club.b(1000, 0));
        assertEquals(30000, club.b(1001, 0));
        assertFalse(club.c(1000));
        club.b_3('9', 2);
        club.b_3('9', 2);
        assertTrue(club.c(1001));
        int money = club.e();
        club.a_3(1001);
        assertEquals(money - 30000, club.e());
        assertEquals(0, club.a_5());
    }

    @Test
    public void cheatKeysAddMoneyAndPoints() throws Exception {
        m club = club(1);
        club.b_3('3', 1);
        club.b_3('*', 1);
        assertEquals(1000 + 6000, club.e());
        assertEquals(300, club.b());
    }

    @Test
    public void fanWeightsFollowPlayingTrack() throws Exception {
        m club = club(1);
        club.a();
        assertArrayEquals(new int[]{256, 0, 0, 0, 0}, club.b_4);
        int[][] expected = {{96, 160, 0, 0, 0}, {96, 0, 160, 0, 0}, {96, 0, 0, 0, 160}, {96, 0, 0, 160, 0}};
        for (int k = 0; k < 4; k++) {
            club.a_3(29 + k);
            club.a();
            assertArrayEquals(expected[k], club.b_4);
        }
    }

    @Test
    public void saveLoadRoundTrip() throws Exception {
        m club = club(1);
        club.a_3(13);
        club.a_3(31);
        club.a(35, true);
        seconds(club, 5);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        club.a(new DataOutputStream(bytes));
        m copy = club(2);
        copy.a_2(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(club.e(), copy.e());
        assertEquals(club.b(), copy.b());
        assertEquals(club.d(), copy.d());
        assertEquals(club.a_4, copy.a_4);
        assertEquals(55, copy.b_2(11));
        for (int item = 0; item < 48; item++) {
            assertEquals(club.a(item), copy.a(item));
            assertEquals(club.b(item), copy.b(item));
        }
    }

    @Test
    public void eventsComeEvery30thSecondWhenOn() throws Exception {
        m club = club(1);
        club.b_3('9', 1);
        club.a_3(13);
        for (int k = 1; k <= 600; k++) {
            if (k == 300) {
                club.a_3 = true;
            }
            if (k > 300 && k % 30 == 1) {
                // a track plays from here on
                club.a_3(29);
            }
            boolean extra = club.b(39);
            int[] event = club.a();
            assertEquals("second " + k, club.a_3 && k % 30 == 0, event[0] != -1);
            assertTrue(event[0] != 1 || k <= 300);
            assertTrue(event[0] != 10 || extra);
            if (event[0] == 14) {
                assertEquals(13, event[1]);
            }
        }
    }

    @Test
    public void randomNumbersStayInRange() {
        m club = new m(-7, new int[0]);
        int[] ranges = {1, 2, 6, 513, 65536};
        for (int k = 0; k < 5000; k++) {
            int n = ranges[k % ranges.length];
            int value = club.f(n);
            assertTrue(value >= 0 && value < n);
        }
    }
}
