import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * What the framework calls on the game while the game states (3 and 14) run.
 */
interface e {

    /** Update by elapsed ms; flags are the held keys as game-action bits. */
    void a(int elapsed, int flags);

    /** Enter the game from another state. */
    void g();

    /** Hand on the game's request to leave; called every game frame. */
    void h();

    void a(Graphics graphics, boolean forced);

    void b(int keyCode, int gameAction);

    void c(int keyCode, int gameAction);

    void a(Command command);

    /** The score table, rows {text id of the row's name, results kept}. */
    int[][] a_4();

    String a(int row, int column, int value);
}
