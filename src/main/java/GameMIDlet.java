import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The framework that starts and runs the game: the MIDlet life cycle, the frame loop and its
 * states (0 splash, 4 front-end menu, 3 and 14 game, 6 share screen, 2 exit).
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {

    /** Canvas width and height. */
    static int b_3;
    static int c_4;

    protected static Screen canvas;
    protected static Sound sound;
    protected static Menu menu;
    protected static Scores scores;
    protected static Share share;

    private boolean started;
    private boolean splashLoaded;
    /** The state of the last step; the game is painted once the loop has entered it. */
    int previousState;
    /** Set while the game's step runs, but for the paints paintNow() asks for. */
    boolean stepping;
    private int clock;
    private long frameStart;

    protected GameMIDlet() {
        // A missing property reads as false. Both are set before the Menu is built, so it sees
        // shareMode.
        Store.shareMode = "true".equals(getAppProperty("Party-Share"));
        Store.breakMode = "true".equals(getAppProperty("Party-Break"));
        Store.setState(0);
        canvas = new Screen(this);
        b_3 = canvas.getWidth();
        c_4 = canvas.getHeight();
        sound = new Sound();
        menu = new Menu(this);
        scores = new Scores((Game) this);
        share = new Share(this);
    }

    /** Loads the splash images. */
    protected abstract void loadSplash();

    /** One splash step; now is ms since the app started. False when the splash ends. */
    protected abstract boolean splashStep(int elapsed, int now);

    protected abstract void paintSplash(Graphics graphics);

    protected abstract void endSplash();

    protected abstract void applySettings();

    /** Menu background step. */
    protected abstract void menuStep(int elapsed, int flags);

    protected abstract void paintMenuBackground(Graphics graphics);

    protected abstract void resumed();

    protected abstract void interrupted();

    protected abstract void exiting();

    protected final void paintNow() {
        // The flag is cleared so Screen paints even inside a game step, then restored.
        boolean inStep = stepping;
        setStepping(false);
        canvas.repaint();
        canvas.serviceRepaints();
        setStepping(inStep);
    }

    /** Sets stepping once no paint of the game runs (Screen paints it holding this lock). */
    private synchronized void setStepping(boolean on) {
        stepping = on;
    }

    /** Restarts the frame clock, so time spent building is not handed on as elapsed time. */
    protected final void restartClock() {
        frameStart = System.currentTimeMillis();
    }

    protected void startApp() {
        // startApp runs again on resume. Only the first call starts the loop thread.
        if (started) {
            resumed();
            return;
        }
        started = true;
        Display.getDisplay(this).setCurrent(canvas);
        applySettings();
        // The first elapsed time leaves out setup.
        restartClock();
        new Thread(this).start();
    }

    protected void pauseApp() {
        interrupted();
    }

    protected void destroyApp(boolean unconditional) {
        exiting();
    }

    public void run() {
        while (Store.state() != 2) {
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - frameStart);
            frameStart = now;
            step(elapsed);
            try {
                // This aims at 40 ms frames. It sleeps at least 1 ms even after an overrun, so
                // other threads get time.
                Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e1) {
            }
        }
        // A last step with state 2 calls exiting() and notifyDestroyed().
        step(0);
    }

    /** One frame of the current state, then its paint. */
    final void step(int elapsed) {
        int state = Store.state();
        // previous is read before the update, so enter() runs only when coming from a state other
        // than 3 or 14. A switch between 3 and 14 does not call it.
        int previous = previousState;
        previousState = state;
        clock += elapsed;
        switch (state) {
            case 0:
                if (!splashLoaded) {
                    splashLoaded = true;
                    loadSplash();
                }
                if (!splashStep(elapsed, clock)) {
                    endSplash();
                    menu.show(2);
                }
                break;
            case 4:
                menuStep(elapsed, canvas.keys);
                // The menu repaints only when flagged. Returning also skips the share check.
                if (!Store.repaintMenu) {
                    return;
                }
                Store.repaintMenu = false;
                break;
            case 3:
            case 14:
                setStepping(true);
                if (previous != 3 && previous != 14) {
                    ((Game) this).enter();
                }
                ((Game) this).update(elapsed, canvas.keys);
                ((Game) this).handOnLeave();
                setStepping(false);
                break;
            case 2:
                exiting();
                notifyDestroyed();
                return;
            default:
                break;
        }
        // The share screen opens once, on the step where state 6 is first seen.
        if (Store.state() == 6 && state != 6) {
            share.open();
        }
        paintNow();
    }
}
