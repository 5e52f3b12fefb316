/*
 * Draws and drives the front-end menu in state 4, either as the main menu (page 2) or as the high
 * score table (page 1). show() builds the visible rows, sets up the page's single command, enters
 * state 4 and asks for a paint. key() and command() both lead to choose(), which goes back from
 * the scores, opens the scores, or leaves for the chosen row's state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The front-end menu (state 4): page 2 the main menu, page 1 the high scores.
 */
final class Menu {

    /** Main menu rows {text id, state it goes to}; -1 opens the high scores. */
    private static final int[][] mainRows = {{0, 3}, {1, -1}, {8, 14}, {2, 2}};

    private final GameMIDlet midlet;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private int page;
    private int selected;
    private int[][] rows;
    private Command cmdSelect;
    private Command cmdBack;

    Menu(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /** Goes to state 4 and shows page. */
    void show(int newPage) {
        // The commands are made once and reused, so removeCommands() can take off the same objects
        // that were added.
        if (cmdSelect == null) {
            cmdSelect = new Command(Resources.text(4), Command.OK, 1);
            cmdBack = new Command(Resources.text(7), Command.BACK, 1);
        }
        page = newPage;
        selected = 0;
        // Only the row leading to state 14 depends on share mode, so the list holds 4 rows with it
        // and 3 without.
        rows = new int[Store.shareMode ? 4 : 3][];
        for (int k = 0, row = 0; k < mainRows.length; k++) {
            if (mainRows[k][1] != 14 || Store.shareMode) {
                rows[row++] = mainRows[k];
            }
        }
        // Both commands come off first, so the page shows only Select on page 2 or only Back on
        // page 1.
        removeCommands();
        GameMIDlet.canvas.addCommand(page == 2 ? cmdSelect : cmdBack);
        Store.setState(4);
        Store.repaintMenu = true;
    }

    private void removeCommands() {
        GameMIDlet.canvas.removeCommand(cmdSelect);
        GameMIDlet.canvas.removeCommand(cmdBack);
    }

    void key(int action) {
        if (page == 2 && action == Canvas.UP) {
            // Adding rows.length - 1 steps back without going negative: with 3 rows, selected 0
            // becomes (0 + 2) % 3 = 2, the last row.
            selected = (selected + rows.length - 1) % rows.length;
        } else if (page == 2 && action == Canvas.DOWN) {
            selected = (selected + 1) % rows.length;
        } else if (action == Canvas.FIRE) {
            choose();
        }
        // GameMIDlet.step only paints the menu when this flag is set, so each key asks for one
        // paint.
        Store.repaintMenu = true;
    }

    void command(Command command) {
        choose();
    }

    private void choose() {
        if (page == 1) {
            show(2);
            return;
        }
        int target = rows[selected][1];
        if (target == -1) {
            show(1);
            return;
        }
        // The menu's command comes off before the state changes, so it does not stay on the canvas
        // in the next state.
        removeCommands();
        Store.setState(target);
    }

    void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
        graphics.setFont(font);
        int lineH = font.getHeight() + 2;
        int x = GameMIDlet.b_3 / 2;
        int y = 10;
        if (page == 2) {
            for (int k = 0; k < rows.length; k++) {
                graphics.setColor(k == selected ? 16776960 : 16777215);
                graphics.drawString(Resources.text(rows[k][0]), x, y + k * lineH,
                        Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        Game game = (Game) midlet;
        int[][] table = game.scoreTable();
        graphics.setColor(16777215);
        graphics.drawString(Resources.text(1), x, y, Graphics.TOP | Graphics.HCENTER);
        for (int r = 0; r < table.length; r++) {
            y += lineH;
            graphics.setColor(16776960);
            graphics.drawString(Resources.text(table[r][0]), x, y, Graphics.TOP | Graphics.HCENTER);
            StringBuffer results = new StringBuffer();
            // table[r][1] is how many results the row keeps; Scores.result gives {0} for a missing
            // rank, so empty slots show as the text of value 0.
            for (int k = 0; k < table[r][1]; k++) {
                results.append(k > 0 ? "  " : "").append(game.scoreText(r, k, GameMIDlet.scores.result(r, k)[0]));
            }
            y += lineH;
            graphics.setColor(16777215);
            graphics.drawString(results.toString(), x, y, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
