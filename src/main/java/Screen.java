import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas of the app. Paint, keys and commands are handed on by state.
 */
final class Screen extends Canvas implements CommandListener {

    private final GameMIDlet midlet;

    /** Held keys as game-action bits. */
    int keys;

    /** Set while the first paint after the canvas is shown again is pending. */
    private boolean forced;

    Screen(GameMIDlet midlet) {
        this.midlet = midlet;
        setCommandListener(this);
    }

    protected void paint(Graphics graphics) {
        switch (Store.state()) {
            case 0:
                midlet.paintSplash(graphics);
                break;
            case 4:
                midlet.paintMenuBackground(graphics);
                GameMIDlet.menu.paint(graphics);
                break;
            case 3:
            case 14:
                // Party is painted between its steps, once the loop has entered the game; a paint
                // left out keeps the last picture, and the next paintNow() paints.
                synchronized (midlet) {
                    // The same lock as setStepping, so a game step cannot start while a game paint
                    // runs. The state check skips the frame before enter().
                    if (!midlet.stepping && midlet.previousState == Store.state()) {
                        ((Game) midlet).paint(graphics, forced);
                        // Cleared only after a game paint, so the flag carries over to the first
                        // game paint.
                        forced = false;
                    }
                }
                break;
            case 6:
                midlet.paintMenuBackground(graphics);
                GameMIDlet.share.paint(graphics);
                break;
            default:
                break;
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        keys |= 1 << action;
        switch (Store.state()) {
            case 0:
            // Splash keys also go to the game.
            case 3:
            case 14:
                ((Game) midlet).keyPressed(keyCode, action);
                break;
            case 4:
                GameMIDlet.menu.key(action);
                break;
            case 6:
                GameMIDlet.share.key(action);
                break;
            default:
                break;
        }
    }

    protected void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        keys &= ~(1 << action);
        int state = Store.state();
        if (state == 0 || state == 3 || state == 14) {
            ((Game) midlet).keyReleased(keyCode, action);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        switch (Store.state()) {
            case 3:
            case 14:
                ((Game) midlet).command(command);
                break;
            case 4:
                GameMIDlet.menu.command(command);
                break;
            case 6:
                GameMIDlet.share.command(command);
                break;
            default:
                break;
        }
    }

    protected void showNotify() {
        // Set before resumed(), so any paint it triggers is already forced.
        forced = true;
        midlet.resumed();
    }

    protected void hideNotify() {
        midlet.interrupted();
    }
}
