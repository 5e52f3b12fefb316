import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * What the framework calls on the game while the game states (3 and 14) run.
 */
interface Game {

    /** Update by elapsed ms; flags are the held keys as game-action bits. */
    void update(int elapsed, int flags);

    /** Enter the game from another state. */
    void enter();

    /** Hand on the game's request to leave; called every game frame. */
    void handOnLeave();

    /**
     * forced is true on the first paint after the canvas is shown again.
     */
    void paint(Graphics graphics, boolean forced);

    void keyPressed(int keyCode, int gameAction);

    void keyReleased(int keyCode, int gameAction);

    void command(Command command);

    /** The score table, rows {text id of the row's name, results kept}. */
    int[][] scoreTable();

    /**
     * value is values[0] of the result at column (rank) of the row.
     */
    String scoreText(int row, int column, int value);
}
