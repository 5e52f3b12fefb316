/*
 * Plays Party through the device harness Phone and checks the Club it holds: money, points, items,
 * timers, dancers, missions, events and saving. Phone presses keys, runs frames and reads or sets
 * Party's fields by name, and the helpers here build on it. tap waits until the club is early in
 * its second, so a key's frame cannot also step the club; toSecond and second advance the club's
 * own clock past messages; event forces a wanted event by replaying one step of a saved copy of
 * the club under many seeds. Message texts are compared with Resources.text through Text's private
 * line array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The club as the player meets it through Party.
 */
public class ClubTest {

    @Before
    public void newPhone() throws Exception {
        Phone.wipe();
    }

    private static Phone start() throws Exception {
        return new Phone(false, false).play();
    }

    /** Chooses row of the open list in one short frame. */
    private static Phone choose(Phone phone, int row) throws Exception {
        // Screens 2 to 5 are the ones this helper treats as lists; anything else fails at once
        // instead of pressing keys into play.
        assertTrue("a list is open", phone.number("screen") >= 2 && phone.number("screen") <= 5);
        // At most 8 Down presses; if row is not reached by then, FIRE still chooses whatever row
        // is selected.
        for (int k = 0; k < 8 && phone.number("selRow") != row; k++) {
            phone.key(Phone.DOWN);
        }
        return tap(phone, Phone.FIRE);
    }

    /** Presses key and runs one frame; in play early in the club's second, so it does not step. */
    private static Phone tap(Phone phone, int key) throws Exception {
        // stepAcc above 900 means the club's step is close, so frames run until it falls back to
        // 900 or less; the one 40 ms frame after the press then finishes no second.
        while (phone.number("screen") == 1 && phone.number("stepAcc") > 900) {
            phone.run(40, 40);
        }
        return phone.press(key).run(40, 40);
    }

    /** Moves the menu bar to entry index. */
    private static Phone entry(Phone phone, int index) throws Exception {
        if (flag(phone.settle(), "viewMode")) {
            phone.key(Phone.FIRE);
        }
        // Up to 6 Right presses, each followed by 240 ms of frames before selMenu is read again;
        // if index is never reached the bar stays where it stopped.
        for (int k = 0; k < 6 && phone.number("selMenu") != index; k++) {
            phone.key(Phone.RIGHT).run(240, 40);
        }
        return phone;
    }

    /** Runs the club to its second t, continuing past messages on the way. */
    private static void toSecond(Phone phone, int t) throws Exception {
        // Capped at 2000 rounds of 250 ms; settle() each round gets past message screens so the
        // club keeps running, and the assertEquals below fails if t was overshot or never reached.
        for (int k = 0; k < 2000 && phone.club().seconds < t; k++) {
            phone.settle().run(250, 250);
        }
        assertEquals(t, phone.club().seconds);
    }

    /** Plays until the club has stepped once and shows what that second brought, past messages. */
    private static Phone second(Phone phone) throws Exception {
        toSecond(phone, phone.club().seconds + 1);
        // The extra 250 ms lets Party show what the step brought before settle() moves past it.
        return phone.run(250, 250).settle();
    }

    /**
     * Draws the club's next event second from seeds until it brings kind (and item when not -1),
     * then hands the event to Party as its update step does.
     */
    private static void event(Phone phone, int kind, int item) throws Exception {
        Club club = phone.club();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Saved once so every seed below starts from the same club.
        club.save(new DataOutputStream(saved));
        // The last second before the next multiple of 30, where events fall: at second 47 this is
        // 47 + 29 - 17 = 59, and the step makes it 60.
        int second = club.seconds + 29 - club.seconds % 30;
        int[] event = null;
        club.eventsOn = true;
        // Up to 1000 seeds; each try reloads the save, sets the clock and randomState, and steps
        // once, stopping at the first event of kind and, when item is not -1, of that item. If
        // none matches, the assertEquals below fails.
        for (int seed = 0; seed < 1000 && (event == null || event[0] != kind || item != -1 && event[1] != item); seed++) {
            club.load(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
            club.seconds = second;
            club.randomState = seed;
            event = club.runSecond();
        }
        // The club keeps the matching try's state; events go off again so its later seconds bring
        // none of their own.
        club.eventsOn = false;
        assertEquals(kind, event[0]);
        // Setting event and pendingKey as the update step would, then one 40 ms frame, lets Party
        // act on the event.
        phone.set("event", event);
        phone.set("pendingKey", Integer.valueOf(1));
        phone.run(40, 40);
    }

    /** The options, from the menu bar or free-look. */
    private static Phone options(Phone phone) throws Exception {
        // From the menu bar command 7 first enters free-look, as the free-look test shows, and
        // command 41 opens the options there.
        if (!flag(phone.settle(), "viewMode")) {
            phone.command(7);
        }
        return phone.command(41);
    }

    /** The text of the message box. */
    private static String message() throws Exception {
        // boxLines is private, so it is read by reflection; wrap breaks only at spaces and joins
        // words with one, so joining its lines with spaces gives back single-spaced text.
        return String.join(" ", (String[]) field(Text.class, "boxLines").get(null));
    }

    private static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static int dancers(Phone phone) throws Exception {
        // A slot of -1 is empty; every other slot counts as one dancer.
        int[] slots = (int[]) phone.get("unitSlots");
        int count = 0;
        for (int k = 0; k < slots.length; k++) {
            count += slots[k] != -1 ? 1 : 0;
        }
        return count;
    }

    private static boolean flag(Phone phone, String name) throws Exception {
        return ((Boolean) phone.get(name)).booleanValue();
    }

    private static byte[] record(String name) throws Exception {
        DataInputStream in = Store.read(name);
        // Store.read wraps record 1 of the store in a byte-array stream, so available() is its
        // whole length.
        byte[] data = new byte[in.available()];
        in.readFully(data);
        return data;
    }

    @Test
    public void newClubStartsFromStartDataAndRuns() throws Exception {
        Phone phone = start();
        Club club = phone.club();
        assertEquals(400, club.money());
        assertEquals(0, club.points());
        assertEquals(0, club.visitors());
        phone.open(0);
        int[][] rows = (int[][]) phone.get("activeTable");
        // The last row is left out; of the rest only row 0 is both available and affordable with
        // 400.
        for (int k = 0; k < rows.length - 1; k++) {
            assertEquals("row " + k, k == 0, club.isAvailable(rows[k][0]) && club.canAfford(rows[k][0]));
        }
        assertEquals(0, phone.number("unlockLevel"));
        // Buying row 0 and playing 3 seconds leaves the eased value, read whole by >> 8, behind
        // the rising visitors.
        phone.pick(0).play(3);
        // the trend arrow up
        assertTrue(club.easedVisitors >> 8 < club.visitors());
        phone.play(5);
        // By then visitors have reached twice the appeal.
        assertEquals(2 * club.appeal(), club.visitors());
        int money = club.money();
        int points = club.points();
        phone.play(1);
        // Each second pays half the visitors in money and an eighth of the appeal in points, both
        // in integer division.
        assertEquals(money + club.visitors() / 2, club.money());
        assertEquals(points + club.appeal() / 8, club.points());
        assertTrue(club.easedVisitors >> 8 < club.visitors());
    }

    /** Plays until money covers the item, then buys it from row of the list behind entry. */
    private static Phone buyWhenPaid(Phone phone, int entry, int row, int item) throws Exception {
        while (!phone.club().canAfford(item)) {
            second(phone);
        }
        return choose(phone.open(entry), row).run(200, 40);
    }

    @Test
    public void tutorialBoughtAsSoonAsMoneyAllowsShowsEachHintAndEndsBeforeTheFirstMission() throws Exception {
        Phone phone = start();
        Club club = phone.club();
        // Item 16 opens only once item 0 is bought; each tutorial buy opens the next item and
        // shows its hint, texts 95, 97 and 99.
        assertFalse(club.isAvailable(16));
        buyWhenPaid(phone, 0, 0, 0);
        assertTrue(club.isAvailable(16));
        assertEquals(Resources.text(95), message());
        buyWhenPaid(phone, 0, 1, 16);
        assertTrue(club.isAvailable(12));
        assertEquals(Resources.text(97), message());
        buyWhenPaid(phone, 0, 2, 12);
        assertEquals(Resources.text(99), message());
        // the crowd extras and their hint come after the floor
        assertFalse(flag(phone, "crowdHintShown"));
        // the extras stay shut before a track is bought
        phone.open(2);
        // Before a track the extras list does not open: the screen stays 1.
        assertEquals(1, phone.number("screen"));
        assertFalse(club.eventsOn);
        buyWhenPaid(phone, 1, 0, 29);
        assertTrue(club.isHeld(29));
        // Buying track 29 moves the tutorial to stage 10, shows text 101 with 100 and text 65, and
        // turns events on while points are still under 100.
        assertEquals(10, phone.number("stage"));
        assertEquals(Resources.text(101, new String[]{"100", Resources.text(65)}), message());
        assertTrue("points " + club.points(), club.points() < 100);
        assertTrue(club.eventsOn);
        // One second later the extras open as list screen 3.
        second(phone).open(2);
        assertEquals(3, phone.number("screen"));
    }

    @Test
    public void shopOffersTheNextTierAndBuysOnlyWhatCanBePaid() throws Exception {
        Phone phone = start();
        Club club = phone.club();
        phone.open(0);
        // Row 0 offers the lowest light not yet held, item 0 first; once it is bought, item 1 at
        // 800.
        assertEquals(0, ((int[][]) phone.get("activeTable"))[0][0]);
        choose(phone, 0);
        // Item 0 costs 150.
        assertEquals(250, club.money());
        assertTrue(club.isHeld(0));
        second(phone).open(0);
        assertEquals(1, ((int[][]) phone.get("activeTable"))[0][0]);
        assertEquals("800", ((String[]) phone.get("rowValues"))[0]);
        int money = club.money();
        // 800 can't be paid, the beams (row 3) are locked
        choose(phone, 0);
        choose(phone, 3);
        // Neither choice buys: the list stays open on screen 2, money is unchanged, and neither 1
        // nor 9 is held.
        assertEquals(2, phone.number("screen"));
        assertEquals(money, club.money());
        assertFalse(club.isHeld(1));
        assertFalse(club.isHeld(9));
        // the club's own digit rule gives the money
        club.cheat('1', 0);
        // cheat('1', 0) adds 1000 here, so item 1 leaves money + 1000 - 800 and replaces item 0.
        choose(phone, 0);
        assertEquals(money + 1000 - 800, club.money());
        assertTrue(club.isHeld(1));
        assertFalse(club.isHeld(0));
        second(phone).open(0);
        // Row 0 now offers item 2.
        assertEquals(2, ((int[][]) phone.get("activeTable"))[0][0]);
    }

    @Test
    public void tracksExtrasAndBonusesLastTheirTimeAndTracksEndWithAMessage() throws Exception {
        Phone phone = start();
        Club club = phone.club();
        // Phone.tutorial up to its track, bought here
        phone.open(0).pick(0).open(0).pick(1).play(40).open(0).pick(2).play(15).open(1);
        // each item counts its time from the club's second in which it was bought
        int track = club.seconds;
        // Row 0 of entry 1 buys track 29; its timer 11 starts at 60 counted from the second
        // recorded just before, so any step in between shows as less.
        choose(phone, 0);
        assertEquals(60 - (club.seconds - track), club.secondsLeft(11));
        // Party's sound reports 8 while the track plays and 7 once it ends, as checked further
        // down.
        assertEquals(8, ((Integer) Phone.get(GameMIDlet.sound, "playing")).intValue());
        second(phone);
        // events off: they could bring or end items
        club.eventsOn = false;
        // Track 29 gives fan slot 1 its 160.
        assertEquals(160, club.fanWeights[1]);
        // Money for the extra and the bonus that follow.
        club.cheat('2', 0);
        second(phone).open(2);
        int extra = club.seconds;
        choose(phone, 0);
        // The extra, item 39 by the later checks, runs 90 seconds on timer 12.
        assertEquals(90 - (club.seconds - extra), club.secondsLeft(12));
        second(phone).open(3);
        int bonus = club.seconds;
        choose(phone, 0);
        // The bonus, item 41, brings guest 45 and runs 60 seconds on timer 14, with timer 17
        // matching it.
        assertTrue(club.isHeld(45));
        assertEquals(60 - (club.seconds - bonus), club.secondsLeft(14));
        assertEquals(club.secondsLeft(14), club.secondsLeft(17));
        second(phone);
        assertTrue(Arrays.toString((int[]) phone.get("unitSlots")).contains("8"));
        // Timers end exactly their length after the buying second: the track at track + 60, the
        // bonus at bonus + 60, the extra at extra + 90.
        toSecond(phone, track + 56);
        assertEquals(4, club.secondsLeft(11));
        toSecond(phone, track + 59);
        assertTrue(club.isHeld(29));
        toSecond(phone, track + 60);
        // 250 ms more lets Party handle the track's end before it is checked.
        phone.run(250, 250);
        assertFalse(club.isHeld(29));
        assertEquals(7, ((Integer) Phone.get(GameMIDlet.sound, "playing")).intValue());
        // The end of the track shows message screen 8 with text 114 naming text 76.
        assertEquals(8, phone.number("screen"));
        assertEquals(Resources.text(114, new String[]{Resources.text(76)}), message());
        toSecond(phone, bonus + 59);
        assertTrue(club.isHeld(41) && club.isHeld(45));
        toSecond(phone, bonus + 60);
        assertFalse(club.isHeld(41) || club.isHeld(45));
        toSecond(phone, extra + 89);
        assertTrue(club.isHeld(39));
        toSecond(phone, extra + 90);
        assertFalse(club.isHeld(39));
    }

    @Test
    public void dancersFollowTheAppealWithinTheFloorsRoom() throws Exception {
        Phone phone = start();
        Club club = phone.club();
        second(phone);
        // One dancer at the start, two after the first light.
        assertEquals(1, dancers(phone));
        phone.open(0);
        choose(phone, 0);
        second(phone);
        assertEquals(2, dancers(phone));
        // money, and by the missions beams, effects and bar display, from the club's digit rule
        for (int k = 0; k < 5; k++) {
            // Five '9' cheats give money and, through the missions, open beams, effects and bar
            // display.
            club.cheat('9', 0);
        }
        second(phone);
        // lights 1 and 2, booths 16-19, beams 9, effects 6, bar display 5: appeal 72, no floor
        int[] rows = {0, 0, 1, 1, 1, 1, 3, 4, 5};
        // Each purchase comes a second after the last, from a freshly opened list, so rows refer
        // to the current offers.
        for (int k = 0; k < rows.length; k++) {
            choose(second(phone).open(0), rows[k]);
        }
        second(phone);
        assertEquals(72, club.appeal());
        // Appeal 72 without a floor allows 3 dancers.
        assertEquals(3, dancers(phone));
        // floors 12-15 (appeal 78 to 100)
        int[] room = {4, 5, 6, 8};
        for (int k = 0; k < room.length; k++) {
            // Row 2 offers the next floor; each one raises the room: 4, 5, 6, then 8.
            choose(second(phone).open(0), 2);
            second(phone);
            assertEquals(room[k], dancers(phone));
        }
    }

    @Test
    public void missionsMarkShowAndRewardAndTheLastOpensTheNextWorld() throws Exception {
        Phone phone = start();
        Club club = phone.club();
        boolean[] done = ((boolean[][]) phone.get("missionDone"))[0];
        assertFalse(club.isAvailable(9));
        // points (and money) by the club's digit rule
        club.cheat('1', 0);
        // The step after the cheat marks mission 0 done, and 250 ms later its message is up.
        toSecond(phone, club.seconds + 1);
        phone.run(250, 250);
        assertTrue(done[0]);
        assertFalse(done[1]);
        assertEquals(8, phone.number("screen"));
        // Text 121 names text 65, the reward 200 and text 62; item 9 opens, and unlockLevel stays
        // 0.
        assertEquals(Resources.text(121, new String[]{Resources.text(65), "200", Resources.text(62)}), message());
        assertTrue(club.isAvailable(9));
        assertEquals(0, phone.number("unlockLevel"));
        phone.settle();
        for (int k = 0; k < 3; k++) {
            // Three more '9' cheats complete mission 3, which raises unlockLevel to 1 with text
            // 123.
            club.cheat('9', 0);
        }
        toSecond(phone, club.seconds + 1);
        phone.run(250, 250);
        assertTrue(done[3]);
        assertEquals(Resources.text(123, new String[]{Resources.text(127)}), message());
        assertEquals(1, phone.number("unlockLevel"));
        phone.settle().open(0);
        // Row 6 now holds the next-world entry 1000 at 20000.
        assertEquals(1000, ((int[][]) phone.get("activeTable"))[6][0]);
        assertEquals("20000", ((String[]) phone.get("rowValues"))[6]);
        int money = club.money();
        choose(phone, 6);
        assertEquals(money - 20000, club.money());
        assertEquals(8, phone.number("screen"));
        assertEquals(Resources.text(124), message());
        // After 600 ms, command 9 on message 124 starts world 1 at screen 7.
        phone.run(600, 40).command(9);
        assertEquals(7, phone.number("screen"));
        assertEquals(1, phone.number("world"));
    }

    @Test
    public void anInterruptionDropsTheNextWorldPromptAndLaterMessagesContinue() throws Exception {
        Phone phone = start();
        Club club = phone.club();
        // points for all of world 0's missions, and money for the next club
        for (int k = 0; k < 3; k++) {
            club.cheat('9', 0);
        }
        // Play one second, then buy the next-world row, which shows text 124.
        choose(phone.play(1).open(0), 6);
        assertEquals(Resources.text(124), message());
        // An interruption while the prompt is up.
        GameMIDlet.canvas.hideNotify();
        // Back to club from the options the interruption opened
        tap(phone.run(600, 40), Phone.FIRE);
        club.eventsOn = false;
        // A forced event 9 brings its own message; after 5 s and settle() the phone is back in
        // play in world 0, so the prompt did not return.
        event(phone, 9, -1);
        phone.run(5000, 250).settle();
        assertEquals(1, phone.number("screen"));
        assertEquals(0, phone.number("world"));
    }

    @Test
    public void chordAfterWorldTwosLastMissionCostsFiftyAndWaitsForItsSound() throws Exception {
        Phone phone = new Phone(false, false);
        // as saved after worlds 0 and 1 were cleared
        boolean[][] done = (boolean[][]) phone.get("missionDone");
        // Worlds 0 and 1 done and cleared set to 2 stand for a save made after them; stage 10 is
        // where the tutorial ends.
        Arrays.fill(done[0], true);
        Arrays.fill(done[1], true);
        phone.set("cleared", Integer.valueOf(2));
        phone.set("stage", Integer.valueOf(10));
        // FIRE, two Rights and FIRE, with 1000 ms after each, reach world 2, as the next assert
        // checks.
        phone.until(4).key(Phone.FIRE).run(1000, 40).key(Phone.RIGHT).run(1000, 40).key(Phone.RIGHT).run(1000, 40);
        phone.key(Phone.FIRE).run(1000, 40);
        assertEquals(2, phone.number("world"));
        Club club = phone.club();
        // events off: their messages would take the selects
        club.eventsOn = false;
        // Entry 4 before the chord is available shows text 107.
        tap(entry(phone, 4), Phone.FIRE);
        assertEquals(Resources.text(107), message());
        assertFalse(club.isAvailable(38));
        for (int k = 0; k < 5; k++) {
            // Five '9' cheats with 2 make the chord, item 38, available after a step.
            club.cheat('9', 2);
        }
        second(phone);
        assertTrue(club.isAvailable(38));
        // the first select shows the chord's hint
        tap(entry(phone, 4), Phone.FIRE).settle();
        int money = club.money();
        // The second select pays 50, holds the chord and turns sparks on.
        tap(entry(phone, 4), Phone.FIRE);
        assertEquals(money - 50, club.money());
        assertTrue(club.isHeld(38));
        assertTrue(flag(phone, "sparksOn"));
        second(phone);
        money = club.money();
        // While the chord sounds, FIRE costs nothing; timer 8 is under the 10 seconds the chord
        // lasts.
        tap(phone, Phone.FIRE);
        assertEquals(money, club.money());
        assertTrue(club.secondsLeft(8) < 10);
    }

    @Test
    public void eventsAfterTheTutorialAreShownAndApplied() throws Exception {
        Phone phone = start().tutorial();
        Club club = phone.club();
        second(phone);
        // events off but for the seconds drawn here
        club.eventsOn = false;
        // Event 9 leaves at most half the visitors, plus one for rounding.
        int visitors = club.visitors();
        event(phone, 9, -1);
        assertTrue(club.visitors() <= visitors / 2 + 1);
        // 5 s, less the frame that showed it
        assertEquals(5000 - 40, phone.number("alertTimer"));
        assertFalse(flag(phone, "bonusMode"));
        // Once the alert's 5 s pass, event 9's message is text 117.
        phone.run(5000, 250);
        assertEquals(Resources.text(117), message());
        event(phone.settle(), 8, -1);
        assertEquals(5000 - 40, phone.number("alertTimer"));
        // Event 8 turns bonus mode on; its message, text 118, also waits for the alert.
        assertTrue(flag(phone, "bonusMode"));
        phone.run(5000, 250);
        assertEquals(Resources.text(118), message());
        event(phone.settle(), 0, 39);
        // Event 0 with item 39 grants the extra and names it, text 82 inside text 110.
        assertTrue(club.isHeld(39));
        assertEquals(Resources.text(110, new String[]{Resources.text(82)}), message());
        event(phone.settle(), 10, -1);
        assertEquals(Resources.text(116), message());
        // Event 10 shows text 116 and sets playerBoost to 3000.
        assertEquals(3000, phone.number("playerBoost"));
    }

    @Test
    public void leavingAndComingBackRestoresTheClubAndRestartBringsBackTheStart() throws Exception {
        Phone phone = start().tutorial();
        Club club = phone.club();
        // events off: timers are compared
        club.eventsOn = false;
        phone.play(12);
        // With events off, 12 seconds bring visitors up to twice the appeal.
        assertEquals(2 * club.appeal(), club.visitors());
        options(phone);
        int money = club.money();
        int points = club.points();
        int second = club.seconds;
        int left = club.secondsLeft(11);
        // Command 7 from the options leaves the club and stores state 4.
        phone.command(7);
        assertEquals(4, Store.state());
        // what the club holds in memory now must not count: the load reads the save
        club.cheat('9', 0);
        // Play, then Select once the card has slid in
        phone.key(Phone.FIRE).run(1000, 40).press(Phone.FIRE);
        // Frames run until play (screen 1) resumes, at most 100 of 40 ms.
        for (int k = 0; k < 100 && phone.number("screen") != 1; k++) {
            phone.run(40, 40);
        }
        // the load runs the club's first second at once
        assertEquals(second + 1, club.seconds);
        // Money, points and timer 11 are one step on from the saved values, and the cheat made
        // after leaving left no trace.
        assertEquals(money + club.visitors() / 2, club.money());
        assertEquals(points + club.appeal() / 8, club.points());
        assertEquals(left - 1, club.secondsLeft(11));
        assertTrue(club.isHeld(0) && club.isHeld(16) && club.isHeld(12) && club.isHeld(29));
        // Down and FIRE in the options pick the restart, whose prompt is text 132; command 9
        // confirms it.
        options(phone).key(Phone.DOWN).key(Phone.FIRE);
        assertEquals(Resources.text(132), message());
        phone.command(9);
        // The restart brings back world 0's start: 400 money, no points, no appeal.
        assertEquals(400, club.money());
        assertEquals(0, club.points());
        assertEquals(0, club.appeal());
        // the tutorial does not run again, so what it gave is given back
        assertTrue(club.isAvailable(12) && club.isAvailable(16) && club.isAvailable(29));
    }

    @Test
    public void cheatInFreeLookUnlocksEverythingAddsMoneyAndStopsSaving() throws Exception {
        Phone phone = start();
        Club club = phone.club();
        phone.open(0).pick(0);
        // The records as saved by the first purchase, before the cheat.
        byte[] saved = record("disco1");
        byte[] missions = record("missions");
        // Back from the menu bar: free-look
        second(phone).key(Phone.FIRE).command(7);
        assertTrue(flag(phone, "viewMode"));
        // Typed in free-look with one 40 ms frame each, these digits make the cheat, which shows
        // text 126.
        String code = "72789626";
        for (int k = 0; k < code.length(); k++) {
            phone.press(code.charAt(k)).run(40, 40);
        }
        assertEquals(8, phone.number("screen"));
        assertEquals(Resources.text(126), message());
        second(phone);
        // Every item the cheat must make available.
        int[] items = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 29, 30, 31, 32, 38, 39, 40, 41, 42};
        for (int k = 0; k < items.length; k++) {
            assertTrue("item " + items[k], club.isAvailable(items[k]));
        }
        int money = club.money();
        int points = club.points();
        tap(phone, '3');
        // In play after the cheat, the '3' key adds 3000 money and 300 points.
        assertEquals(money + 3000, club.money());
        assertEquals(points + 300, club.points());
        // a purchase and leaving would both save
        phone.open(0).pick(0);
        options(phone).command(7);
        // Neither the purchase nor leaving changed the saved club or missions, byte for byte.
        assertArrayEquals(saved, record("disco1"));
        assertArrayEquals(missions, record("missions"));
    }
}
