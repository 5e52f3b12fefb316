/*
 * Checks the front end: the start sequence up to the menu, the main menu, options, leaving and
 * re-entering a club, lasting settings and interruptions. Each test drives a fresh Phone and
 * asserts on screen and state fields read by name, on Store.state and settings, and on the centre
 * pixel of the canvas. Building a second Phone within a test stands for the next launch, which
 * must read back what the first one stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/**
 * The start, the front-end menu, leaving and re-entering the game, settings and interruptions.
 */
public class FrameworkTest {

    @Before
    public void newPhone() throws Exception {
        Phone.wipe();
    }

    private static int centre(Phone phone) {
        int[] pixel = new int[1];
        // Samples the canvas pixel at half of b_3 and half of c_4.
        phone.screen().getRGB(pixel, 0, 1, GameMIDlet.b_3 / 2, GameMIDlet.c_4 / 2, 1, 1);
        return pixel[0] & 0xffffff;
    }

    private static int centreOf(int id) {
        // Draws the image into a mutable copy with anchor TOP | LEFT (20) so its centre pixel can
        // be read.
        Image image = Image.createImage(Resources.image(id).getWidth(), Resources.image(id).getHeight());
        image.getGraphics().drawImage(Resources.image(id), 0, 0, 20);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void startShowsSplashIntroAndOutroThenMenu() throws Exception {
        Phone phone = new Phone(false, false).run(1000, 40);
        assertEquals(centreOf(4), centre(phone));
        phone.run(1200, 40);
        assertEquals(1, phone.number("introState"));
        assertEquals(0, phone.number("pageIndex"));
        int pages = ((String[][]) phone.get("introPages")).length;
        // Stays 200 ms short of 4000 ms per page; with 3 pages that is 11800 ms. The extra 400 ms
        // then crosses into introState 2.
        phone.run(4000 * pages - 200, 40);
        assertEquals(1, phone.number("introState"));
        phone.run(400, 40);
        assertEquals(2, phone.number("introState"));
        assertEquals(centreOf(6), centre(phone));
        phone.run(4500, 40);
        assertEquals(0, Store.state());
        phone.run(600, 40);
        // Store.state is still 0 at 4.5 s after the outro begins and has become 4 by 5.1 s.
        assertEquals(4, Store.state());
        assertEquals(7, ((Integer) Phone.get(GameMIDlet.sound, "playing")).intValue());
        assertNotNull(phone.find(4));
    }

    @Test
    public void aKeyTurnsTheIntroPage() throws Exception {
        // 2200 ms puts the run inside the intro, so FIRE turns from page 0 to page 1.
        Phone phone = new Phone(false, false).run(2200, 40);
        phone.key(Phone.FIRE);
        assertEquals(1, phone.number("pageIndex"));
    }

    @Test
    public void mainMenuPlaysShowsScoresAndExits() throws Exception {
        Phone phone = new Phone(false, false).until(4);
        phone.key(Phone.DOWN).key(Phone.FIRE);
        assertEquals(1, ((Integer) Phone.get(GameMIDlet.menu, "page")).intValue());
        phone.command(7);
        assertEquals(2, ((Integer) Phone.get(GameMIDlet.menu, "page")).intValue());
        phone.key(Phone.UP).key(Phone.FIRE);
        assertEquals(2, Store.state());
        // MIDlet's private destroyed flag is read by reflection to prove the exit took place.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(phone.party));
        // A new launch after the exit finds Store.state 3, and FIRE leads to screen 7.
        phone = new Phone(false, false).until(4).key(Phone.FIRE);
        assertEquals(3, Store.state());
        assertEquals(7, phone.number("screen"));
    }

    @Test
    public void backFromOptionsReturnsToMenuAndPlayContinuesTheClub() throws Exception {
        Phone phone = new Phone(false, false).play().run(20000, 40);
        // Commands 7 and 41 open the options screen (6), where command 45 is not offered.
        phone.command(7).command(41);
        assertEquals(6, phone.number("screen"));
        assertNull(phone.find(45));
        phone.command(7).run(200, 40);
        assertEquals(4, Store.state());
        // The money is noted before the cheat, so only the saved amount should come back.
        int money = phone.club().money();
        // Only what was saved comes back.
        phone.club().cheat('9', 0);
        phone.key(Phone.FIRE).run(1000, 40).key(Phone.FIRE).run(400, 40);
        assertEquals(1, phone.number("screen"));
        // The int values widen to doubles, and the tolerance of 20 allows for money earned while
        // the club reloads.
        assertEquals(money, phone.club().money(), 20);
    }

    /** Paints asked for right after Play is chosen, and those the load's commands ask for. */
    @Test
    public void paintsBeforeTheGameIsEnteredOrWithinAStepThrowNothing() throws Exception {
        // The first phone plays and picks, leaving a saved club for the next launch.
        new Phone(false, false).play().open(0).pick(0);
        // the next run loads the saved club, which holds the lights
        Phone phone = new Phone(false, false).paintsAtOnce().until(4).press(Phone.FIRE);
        // Paints immediately after the press, before any run, and the test fails if that throws.
        GameMIDlet.canvas.paint(phone.screen().getGraphics());
        phone.run(1000, 40).key(Phone.FIRE).run(400, 40);
        assertEquals(1, phone.number("screen"));
        assertTrue(phone.club().isHeld(0));
    }

    @Test
    public void soundAndHintSettingsLastToTheNextRun() throws Exception {
        Phone phone = new Phone(false, false).play().run(1000, 40);
        phone.command(7).command(41);
        // Two DOWNs and a FIRE, then a DOWN and a FIRE, switch settings 3 and 11 to 1.
        phone.key(Phone.DOWN).key(Phone.DOWN).key(Phone.FIRE).key(Phone.DOWN).key(Phone.FIRE);
        assertEquals(1, Store.setting(3));
        assertEquals(1, Store.setting(11));
        // The new Phone reads the stored settings back, so sound and hints start off.
        phone = new Phone(false, false);
        assertFalse(((Boolean) phone.get("soundOn")).booleanValue());
        assertFalse(((Boolean) phone.get("hintsOn")).booleanValue());
        assertFalse(((Boolean) Phone.get(GameMIDlet.sound, "on")).booleanValue());
    }

    @Test
    public void interruptionOpensOptionsInPlayAndLeavesALoad() throws Exception {
        Phone phone = new Phone(false, false).play().run(1000, 40);
        // hideNotify stands for an interruption; 200 ms later the options screen (6) is open.
        GameMIDlet.canvas.hideNotify();
        phone.run(200, 40);
        assertEquals(6, phone.number("screen"));
        phone.command(7).run(200, 40).key(Phone.FIRE).run(1000, 40);
        phone.press(Phone.FIRE).run(40, 40);
        assertEquals(11, phone.number("screen"));
        // pauseApp during the load must leave Store.state at 4 with a score table present.
        phone.party.pauseApp();
        phone.run(200, 40);
        assertEquals(4, Store.state());
        assertTrue(phone.party.scoreTable() != null);
    }
}
