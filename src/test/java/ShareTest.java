/*
 * Tests share mode and break-reminder mode by starting the game through Phone with the JAD's
 * Party-Share and Party-Break properties on or off. Each test drives it with keys, commands and
 * timed frames, then checks the store's state, Party's private fields, the club's items and the
 * scores. shareFromGuestList and playUntilBreak are the paths that several tests share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Share mode and break-reminder mode, both switched on (or off) by the JAD's properties.
 */
public class ShareTest {

    /**
     * Key code of '#', pressed only so the game sees recent input before a long stretch of frames.
     */
    private static final int NO_ACTION = '#';

    @Before
    public void newPhone() throws Exception {
        // Records survive from one Phone to the next, so without this a reward or score saved by
        // an earlier test would show up in the next one.
        Phone.wipe();
    }

    private static Phone shareFromGuestList(boolean send) throws Exception {
        // open(3) is the guest list, and DOWN, DOWN, FIRE chooses its third row, which must lead
        // to the share screen, state 6.
        Phone phone = new Phone(true, true).play().tutorial().open(3);
        phone.key(Phone.DOWN).key(Phone.DOWN).key(Phone.FIRE);
        assertEquals(6, Store.state());
        // The expected message is text 91 with the score result(3, 0)[0] filled in as a string.
        assertEquals(Resources.text(91, new String[]{"" + GameMIDlet.scores.result(3, 0)[0]}), GameMIDlet.share.message);
        // In these tests text 9 sends the share and text 10 declines it.
        return phone.command(send ? 9 : 10);
    }

    @Test
    public void guestListShareSentGivesBonusAndItem35() throws Exception {
        Phone phone = shareFromGuestList(true);
        assertEquals(3, Store.state());
        assertEquals(1, phone.number("screen"));
        assertTrue(phone.club().isHeld(43));
        assertTrue(phone.club().isAvailable(35));
    }

    @Test
    public void guestListShareDeclinedGivesNothing() throws Exception {
        Phone phone = shareFromGuestList(false);
        assertEquals(3, Store.state());
        assertFalse(phone.club().isHeld(43));
        assertFalse(phone.club().isAvailable(35));
    }

    @Test
    public void recommendReturnsToMenuAndTheNextLoadGetsTheReward() throws Exception {
        Phone phone = new Phone(true, true).until(4);
        phone.key(Phone.DOWN).key(Phone.DOWN).key(Phone.FIRE).run(200, 40);
        assertEquals(6, Store.state());
        phone.command(9);
        assertEquals(4, Store.state());
        assertEquals(2, ((Integer) Phone.get(GameMIDlet.menu, "page")).intValue());
        // The reward is checked only after this load, from the menu into the club.
        phone.play();
        assertTrue(phone.club().isHeld(43));
        assertTrue(phone.club().isAvailable(35));
    }

    /** Plays minutes with a key every 20 s (continuing past messages) until the break prompt. */
    private static Phone playUntilBreak(Phone phone, int minutes) throws Exception {
        // minutes * 3 loops of 20 s each come to the given minutes, and the loop stops early once
        // the prompt has shown; 20000 / 250 is 80 frames a loop.
        for (int k = 0; k < minutes * 3 && !((Boolean) phone.get("breakShown")).booleanValue(); k++) {
            phone.press(NO_ACTION).run(20000, 250);
        }
        return phone;
    }

    @Test
    public void breakPromptAfterThirtyMinutesYesSavesAndLeaves() throws Exception {
        Phone phone = playUntilBreak(new Phone(true, true).play(), 31);
        assertEquals(8, phone.number("screen"));
        int active = phone.number("activeTime");
        // Thirty minutes is 1 800 000 ms, and the check allows up to half a minute more.
        assertTrue(active >= 1800000 && active < 1830000);
        phone.command(9);
        assertEquals(2, Store.state());
        assertTrue(GameMIDlet.scores.result(-1, 0)[0] > 0);
    }

    @Test
    public void breakPromptNoPlaysOn() throws Exception {
        Phone phone = playUntilBreak(new Phone(true, true).play(), 31).command(10);
        assertEquals(3, Store.state());
        assertEquals(1, phone.number("screen"));
        // A quotient of 0 means breakTime is below 20 s after choosing No.
        assertEquals(0, phone.number("breakTime") / 20000);
    }

    @Test
    public void playTimeCountsOnlyWithRecentInput() throws Exception {
        Phone phone = new Phone(true, true).play();
        int before = phone.number("breakTime");
        phone.press(NO_ACTION).run(90000, 250);
        // Of the 90 s run after a single press, only 30 s count, within one 250 ms frame.
        assertEquals(before + 30000, phone.number("breakTime"), 250);
    }

    @Test
    public void playTimeEntryIsRecordedOnLeavingAfterTwoMinutes() throws Exception {
        Phone phone = playUntilBreak(new Phone(true, true).play(), 3);
        // Three minutes of play, then texts 7, 41 and 6 leave the club and return to the menu,
        // state 4.
        phone.command(7).command(41).command(6);
        assertEquals(4, Store.state());
        assertTrue(GameMIDlet.scores.result(-1, 0)[0] > 0);
    }

    @Test
    public void withBothModesOffNoGuest43NoRecommendNoPrompt() throws Exception {
        Phone phone = new Phone(false, false).until(4);
        // With both modes off, the menu has three rows and there are two bonus rows.
        assertEquals(3, ((int[][]) Phone.get(GameMIDlet.menu, "rows")).length);
        assertEquals(2, ((int[][]) phone.get("bonusRowsAvail")).length);
        playUntilBreak(phone.play(), 2);
        assertEquals(0, phone.number("breakTime"));
        assertEquals(0, GameMIDlet.scores.result(-1, 0)[0]);
    }
}
