/*
 * Shows the share message in a scrollable text box with Yes and No commands; GameMIDlet.step calls
 * open() when the state turns to 6. Yes asks the platform to open an SMS holding the message, and
 * either answer then removes both commands and returns to returnState.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The share screen (state 6): shows the message with Yes/No; Yes hands it to the phone as an SMS.
 */
final class Share {

    /** The state to return to. */
    int returnState;

    /** The message. */
    String message;

    private final GameMIDlet midlet;
    private boolean sent;
    private Command cmdYes;
    private Command cmdNo;

    Share(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /** True when the last share went out. */
    boolean wasSent() {
        return sent;
    }

    void open() {
        if (cmdYes == null) {
            cmdYes = new Command(Resources.text(9), Command.OK, 1);
            cmdNo = new Command(Resources.text(10), Command.BACK, 1);
        }
        Text.openBox(null, message, 0, 4, 4, GameMIDlet.b_3 - 8, GameMIDlet.c_4 - 8, null);
        GameMIDlet.canvas.addCommand(cmdYes);
        GameMIDlet.canvas.addCommand(cmdNo);
    }

    void key(int action) {
        if (action == Canvas.UP || action == Canvas.DOWN) {
            Text.scrollBox(action == Canvas.UP ? -1 : 1);
        }
    }

    void command(Command command) {
        // Cleared first, so No or a refused request leaves wasSent() false.
        sent = false;
        if (command == cmdYes) {
            try {
                // If the platform cannot handle the sms URI it throws, and sent stays false.
                midlet.platformRequest(new StringBuffer().append("sms:?body=").append(message).toString());
                sent = true;
            } catch (ConnectionNotFoundException e1) {
            }
        }
        GameMIDlet.canvas.removeCommand(cmdYes);
        GameMIDlet.canvas.removeCommand(cmdNo);
        // The menu goes through show(2) because that sets state 4 along with its rows and command;
        // a bare state change would leave the menu without them.
        if (returnState == 4) {
            GameMIDlet.menu.show(2);
        } else {
            Store.setState(returnState);
        }
    }

    void paint(Graphics graphics) {
        Text.drawBox(graphics);
    }
}
