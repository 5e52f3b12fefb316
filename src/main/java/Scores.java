import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Best results per row of the game's score table, kept in record store scores. Each kept result
 * is its values, best values[0] first.
 */
final class Scores {

    private final Game game;
    private Hashtable entries;

    Scores(Game game) {
        this.game = game;
    }

    /**
     * Records a result; the entry keeps as many best results as its table row says, others one.
     * Every caller passes a null name.
     */
    void add(int entry, int[] values, String name) {
        Vector results = results(entry);
        int rank = 0;
        // A tie ranks below earlier equal results, so the older one is kept.
        while (rank < results.size() && ((int[]) results.elementAt(rank))[0] >= values[0]) {
            rank++;
        }
        results.insertElementAt(values, rank);
        int[][] table = game.scoreTable();
        // Entries outside the table keep one result. Shrinking drops the lowest ones.
        results.setSize(Math.min(results.size(), entry >= 0 && entry < table.length ? table[entry][1] : 1));
        // Every add rewrites the store. name is never stored.
        save();
    }

    /** The entry's result at rank, {0} when there is none. */
    int[] result(int entry, int rank) {
        Vector results = results(entry);
        // The returned {0} is not stored.
        return rank < results.size() ? (int[]) results.elementAt(rank) : new int[1];
    }

    private Vector results(int entry) {
        if (entries == null) {
            load();
        }
        Integer key = new Integer(entry);
        Vector results = (Vector) entries.get(key);
        // Even a lookup adds an empty entry, which save writes out.
        if (results == null) {
            results = new Vector();
            entries.put(key, results);
        }
        return results;
    }

    /** Layout: entry count, then per entry its id, result count and results (count and values). */
    private void load() {
        // Set before reading, so results() called during load does not load again.
        entries = new Hashtable();
        DataInputStream in = Store.read("scores");
        try {
            // Without a store there are no entries. A read error keeps what was read up to that
            // point.
            for (int count = in == null ? 0 : in.readInt(); count > 0; count--) {
                Vector results = results(in.readInt());
                for (int k = in.readInt(); k > 0; k--) {
                    int[] values = new int[in.readInt()];
                    for (int q = 0; q < values.length; q++) {
                        values[q] = in.readInt();
                    }
                    results.addElement(values);
                }
            }
        } catch (IOException e1) {
        }
    }

    private void save() {
        DataOutputStream out = Store.write("scores");
        try {
            // The layout must match load.
            out.writeInt(entries.size());
            for (Enumeration keys = entries.keys(); keys.hasMoreElements();) {
                Integer key = (Integer) keys.nextElement();
                Vector results = (Vector) entries.get(key);
                out.writeInt(key.intValue());
                out.writeInt(results.size());
                for (int k = 0; k < results.size(); k++) {
                    int[] values = (int[]) results.elementAt(k);
                    out.writeInt(values.length);
                    for (int q = 0; q < values.length; q++) {
                        out.writeInt(values[q]);
                    }
                }
            }
        } catch (IOException e1) {
        }
        Store.close();
    }
}
