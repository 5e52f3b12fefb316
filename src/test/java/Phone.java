import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts Party as MicroEmulator does, on its headless default device with records in memory, and
 * drives it as the framework's loop does: frames with a chosen elapsed time, keys and commands.
 */
final class Phone {

    /**
     * Key codes handed straight to the canvas; the directions and FIRE are negative, while
     * ShareTest also presses a plain character code.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    /**
     * Built once per JVM and shared by every Phone, so the device and the in-memory record stores
     * outlive single runs.
     */
    private static Common emulator;

    final Party party;
    private final Image screen;

    /** A new run of the app; the records of earlier runs stay unless wipe() was called. */
    Phone(boolean share, boolean breakReminder) throws Exception {
        this(share, breakReminder, 176, 176);
    }

    /** The same on a phone whose canvas is width x height. */
    Phone(boolean share, boolean breakReminder, int width, int height) throws Exception {
        if (emulator == null) {
            // Headless keeps its Common private, so it is read by reflection rather than starting
            // the headless launcher.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            // "--rms memory" keeps records in memory, which wipe() can empty by casting to
            // MemoryRecordStoreManager.
            emulator.initParams(new ArrayList(Arrays.asList(new String[]{"--usesystemclassloader", "--rms", "memory"})),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayPaintable(new Rectangle(0, 22, width, height));
        JadProperties jad = new JadProperties();
        // Each property value is the text of the boolean, e.g. "Party-Share: true".
        jad.read(new ByteArrayInputStream(("Manifest-Version: 1.0\nParty-Share: " + share + "\nParty-Break: " + breakReminder + "\n").getBytes()));
        // Put into Common's own jad field so the app reads these properties instead of a file's.
        Field field = Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        field.set(emulator, jad);
        // Set before Party is made, so the new MIDlet is created under a fresh context on this
        // thread.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        // A new run starts with nothing of the last one in memory.
        field = Store.class.getDeclaredField("settings");
        field.setAccessible(true);
        // Store keeps settings in a static field; without clearing it, the last run's settings
        // would carry into this one.
        field.set(null, null);
        party = new Party();
        // What the first startApp does, without the loop thread.
        Display.getDisplay(party).setCurrent(GameMIDlet.canvas);
        party.applySettings();
        // Offscreen picture every paint goes into; screen() hands it out.
        screen = Image.createImage(GameMIDlet.b_3, GameMIDlet.c_4);
    }

    /** Forgets every record, as a phone on which the game was never run. */
    static void wipe() throws Exception {
        // Before the first Phone there is no record store manager to empty.
        if (emulator != null) {
            ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
        }
    }

    /**
     * From now on each paint the phone is asked for runs at once, on the asking thread, as the
     * emulator's own paints (when commands change) may fall in the middle of a step.
     */
    Phone paintsAtOnce() throws Exception {
        Field field = Display.class.getDeclaredField("eventDispatcher");
        field.setAccessible(true);
        field.set(Display.getDisplay(party), new EventDispatcher() {
            // Every event other than a paint is dropped.
            public void put(Event event) {
                if (event instanceof PaintEvent) {
                    GameMIDlet.canvas.paint(screen.getGraphics());
                }
            }
        });
        return this;
    }

    /** Runs frames of ms each for total ms, each painted as the canvas's repaint would. */
    Phone run(int total, int ms) {
        // Rounds the frame count up: run(200, 40) is 5 frames, run(90000, 250) is 360.
        for (int k = 0; k < total; k += ms) {
            frame(ms);
        }
        return this;
    }

    private void frame(int ms) {
        party.step(ms);
        GameMIDlet.canvas.paint(screen.getGraphics());
    }

    /** Runs frames until the state is reached, at most 60 s of frames. */
    Phone until(int state) {
        // 1500 frames of 40 ms is 60 s; if the state never comes, this returns without failing.
        for (int k = 0; k < 1500 && Store.state() != state; k++) {
            frame(40);
        }
        return this;
    }

    /** From the main menu into the club of the world on the card, past the first launch's welcome. */
    Phone play() throws Exception {
        // Unless the game already stands in state 3, this waits for state 4 and presses FIRE
        // there.
        if (Store.state() != 3) {
            until(4).key(FIRE);
        }
        // FIRE is pressed until "stage" is no longer 0, at most 40 times.
        for (int k = 0; k < 40 && number("stage") == 0; k++) {
            key(FIRE);
        }
        run(1000, 40).key(FIRE).run(400, 40);
        for (int k = 0; k < 5 && number("screen") == 8; k++) {
            command(5);
        }
        return this;
    }

    /** Continues past every message that shows, and waits out alerts. */
    Phone settle() throws Exception {
        // At most 20 rounds, so a message that keeps coming back cannot hang the test.
        for (int k = 0; k < 20; k++) {
            if (number("screen") == 8) {
                command(5);
            } else if (number("alertTimer") > 0) {
                run(1000, 40);
            } else {
                break;
            }
        }
        return this;
    }

    /** Opens the list behind menu-bar entry index (0 shop, 1 tracks, 2 extras, 3 guests). */
    Phone open(int index) throws Exception {
        // A message popping up on the way takes a key, so this tries again until a list shows.
        for (int k = 0; k < 3 && (number("screen") < 2 || number("screen") > 5); k++) {
            // With viewMode on, FIRE comes first so the menu bar takes the keys.
            if (((Boolean) settle().get("viewMode")).booleanValue()) {
                key(FIRE);
            }
            // Each RIGHT is followed by 240 ms more of frames, 440 ms in all, before "selMenu" is
            // checked again.
            for (int q = 0; q < 6 && number("selMenu") != index; q++) {
                key(RIGHT).run(240, 40);
            }
            key(FIRE).settle();
        }
        // Lists are screens 2 to 5; 600 ms more lets the opened list finish showing.
        return run(600, 40);
    }

    /** Chooses row of the open list, then continues past the messages that follow. */
    Phone pick(int row) throws Exception {
        // If the row is never reached in 8 presses, FIRE still picks whichever row is selected.
        for (int k = 0; k < 8 && number("selRow") != row; k++) {
            key(DOWN);
        }
        return key(FIRE).run(200, 40).settle();
    }

    /** Plays seconds of club time, continuing past messages. */
    Phone play(int seconds) throws Exception {
        for (int k = 0; k < seconds; k++) {
            run(1000, 40).settle();
        }
        return this;
    }

    /** Buys through the tutorial: lights, booth, floor, track 29. */
    Phone tutorial() throws Exception {
        open(0).pick(0).open(0).pick(1).play(40).open(0).pick(2).play(15);
        return open(1).pick(0);
    }

    Club club() throws Exception {
        return (Club) get("progress");
    }

    /** Presses and releases a key, then runs 200 ms of frames. */
    Phone key(int keyCode) {
        return press(keyCode).run(200, 40);
    }

    Phone press(int keyCode) {
        // Press and release come within one instant, with no frame between them.
        GameMIDlet.canvas.keyPressed(keyCode);
        GameMIDlet.canvas.keyReleased(keyCode);
        return this;
    }

    /** Chooses the command with the label of text id; fails when it is not offered. */
    Phone command(int textId) throws Exception {
        Command command = find(textId);
        if (command == null) {
            throw new AssertionError("no command " + Resources.text(textId) + " on screen " + get("screen"));
        }
        GameMIDlet.canvas.commandAction(command, GameMIDlet.canvas);
        return run(200, 40);
    }

    Command find(int textId) throws Exception {
        Vector commands = commands();
        for (int k = 0; k < commands.size(); k++) {
            Object command = commands.elementAt(k);
            // The first command whose label equals the text of textId wins.
            if (command instanceof Command && ((Command) command).getLabel().equals(Resources.text(textId))) {
                return (Command) command;
            }
        }
        return null;
    }

    private Vector commands() throws Exception {
        // Displayable's getCommands is not public, so it is called by reflection.
        Method method = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        method.setAccessible(true);
        Vector result = new Vector();
        Vector list = (Vector) method.invoke(GameMIDlet.canvas, new Object[0]);
        for (int k = 0; k < list.size(); k++) {
            Object entry = list.elementAt(k);
            // An entry may wrap its Command; getCommand() unwraps it, so callers only see Command
            // objects.
            result.addElement(entry instanceof Command ? entry : entry.getClass().getMethod("getCommand").invoke(entry));
        }
        return result;
    }

    /** The picture the canvas shows after the last frame. */
    Image screen() {
        return screen;
    }

    /** Reads a private field of Party. */
    Object get(String name) throws Exception {
        return get(party, name);
    }

    /** Sets a private field of Party. */
    Phone set(String name, Object value) throws Exception {
        Field field = Party.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(party, value);
        return this;
    }

    static Object get(Object target, String name) throws Exception {
        // Only fields declared on the target's own class are found, not inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    int number(String name) throws Exception {
        // Fails with a ClassCastException when the field does not hold an Integer.
        return ((Integer) get(name)).intValue();
    }
}
