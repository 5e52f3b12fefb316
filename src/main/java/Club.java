import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The club of the current world: money, points, visitors and the items on offer and held. Rows of
 * the item table are {price, kind, value, time}; value adds to the appeal, time is the seconds a
 * bought item lasts (0 for good). A kind holds one item at a time.
 */
final class Club {

    /**
     * Appeal thresholds for the dancer count and the crowd extras; the first is the one without a
     * floor, which the tutorial's lights and booth (12) do not pass.
     */
    static int[] appealLevels = {12, 25, 45, 70, 100};

    /** Event kinds runSecond() picks from every 30th second. */
    private static final int[] eventKinds = {0, 1, 8, 9, 10, 14};

    /** Visitors with 8 fraction bits, easing toward visitors(). */
    int easedVisitors;

    /** Seconds counted by runSecond(). */
    int seconds;

    /** State of the random numbers random draws. */
    int randomState;

    /** Random events are on. */
    boolean eventsOn;

    /** Unit weights, sum 256: {everyone, fans of 29, 30, 32, 31}. */
    int[] fanWeights = {256, 0, 0, 0, 0};

    private final int[] tracks;
    private int[][] items;
    private boolean[] available;
    private boolean[] held;
    private int[] timeLeft;
    private int money;
    private int points;
    private int visitors;

    Club(int seed, int[] tracks) {
        randomState = seed;
        this.tracks = tracks;
    }

    /**
     * Reads the item table (its row count, then the rows) and returns the bytes it took.
     */
    int readItems(DataInputStream in) throws IOException {
        // Reset so the return value counts only the bytes of this table, comments and white space
        // included.
        Resources.bytesRead = 0;
        // The row count comes first. Every row is exactly four numbers, so a short row shifts all
        // later rows.
        items = new int[Resources.readNumber(in)][4];
        for (int k = 0; k < items.length; k++) {
            for (int q = 0; q < 4; q++) {
                items[k][q] = Resources.readNumber(in);
            }
        }
        // These arrays are sized and indexed by item id, so readItems must run before start or
        // load.
        available = new boolean[items.length];
        held = new boolean[items.length];
        timeLeft = new int[items.length];
        return Resources.bytesRead;
    }

    /**
     * Reads the start data of worlds 0 to world in turn, each money, the count and ids of the
     * available items, then those of the held ones; the last one read is the club.
     */
    void start(int world, DataInputStream in) throws IOException {
        // World data follow one another in the stream. Reaching a world means reading every
        // earlier one, and each pass overwrites the one before.
        for (int k = 0; k <= world; k++) {
            money = Resources.readNumber(in);
            for (int q = 0; q < items.length; q++) {
                // Cleared each pass so only the last world's items remain.
                available[q] = false;
                held[q] = false;
                timeLeft[q] = 0;
            }
            for (int q = Resources.readNumber(in); q > 0; q--) {
                available[Resources.readNumber(in)] = true;
            }
            for (int q = Resources.readNumber(in); q > 0; q--) {
                int item = Resources.readNumber(in);
                // hold drops any other item of the same kind, so of two listed ids of one kind the
                // later one is kept.
                hold(item, items[item][3]);
            }
        }
        // Progress restarts at zero; money and items come from the data just read.
        points = 0;
        visitors = 0;
        easedVisitors = 0;
        seconds = 0;
    }

    /**
     * The field order must match load. The item count is not written, so a save loads only against
     * the same item table.
     */
    void save(DataOutputStream out) throws IOException {
        out.writeInt(money);
        out.writeInt(points);
        out.writeInt(visitors);
        out.writeInt(easedVisitors);
        for (int k = 0; k < items.length; k++) {
            out.writeBoolean(available[k]);
            out.writeBoolean(held[k]);
            out.writeInt(timeLeft[k]);
        }
    }

    void load(DataInputStream in) throws IOException {
        money = in.readInt();
        points = in.readInt();
        visitors = in.readInt();
        easedVisitors = in.readInt();
        for (int k = 0; k < items.length; k++) {
            available[k] = in.readBoolean();
            held[k] = in.readBoolean();
            timeLeft[k] = in.readInt();
        }
    }

    /**
     * One second of the club. Returns {event, item}, {-1, -1} for none.
     */
    int[] runSecond() {
        int[] event = {-1, -1};
        seconds++;
        for (int k = 0; k < items.length; k++) {
            // Short-circuit order matters: a time of 0 means the item lasts for good and is never
            // counted down. Only the first item to run out in a second is reported; others expire
            // silently.
            if (held[k] && timeLeft[k] > 0 && --timeLeft[k] == 0) {
                held[k] = false;
                if (event[0] == -1) {
                    event[0] = 2;
                    event[1] = k;
                }
            }
        }
        int appeal = appeal();
        // Visitors move toward twice the appeal by at most 2 a second. With appeal 12, going from
        // 0 to 24 takes 12 seconds.
        visitors += Math.max(-2, Math.min(2, 2 * appeal - visitors));
        // Integer halving, so 25 visitors earn 12 a second.
        money += visitors / 2;
        // an eighth of the appeal: the tutorial ends before the first mission's 100 points
        points += appeal / 8;
        // Shift binds after the subtraction, so this moves an eighth of the gap. With 24 visitors
        // from 0, the first step is 6144 >> 3 = 768. A positive gap under 8 stays.
        easedVisitors += (visitors << 8) - easedVisitors >> 3;
        int track = heldOfKind(11, 0);
        // A new array every second, so a reference to the old one keeps the old weights.
        fanWeights = new int[5];
        fanWeights[0] = 256;
        if (track != -1) {
            // Party pairs unit types 1-4 with tracks 29, 30, 32, 31.
            fanWeights[track < 31 ? track - 28 : 35 - track] = 160;
            // 160 + 96 keeps the sum at 256. Track 29 gives index 1, 30 gives 2, 31 gives 4, 32
            // gives 3.
            fanWeights[0] = 96;
        }
        // An event happens only in a second where no item ran out.
        if (eventsOn && event[0] == -1 && seconds % 30 == 0) {
            int kind;
            int item;
            // 0, 8 and 9 always apply, so the draw ends.
            do {
                // Redrawn while the kind cannot apply: 1 only without a held track, 10 only while
                // item 39 is held, 14 only with a held upgrade.
                kind = eventKinds[random(eventKinds.length)];
                item = kind == 14 ? heldUpgrade() : -1;
            } while (kind == 1 && track != -1 || kind == 10 && !held[39] || kind == 14 && item == -1);
            if (kind == 0) {
                // a free track or one of the extras 39 and 40
                item = random(tracks.length + 2);
                // With 3 tracks, draws 0-2 pick a track, 3 gives 39 and 4 gives 40.
                item = item < tracks.length ? tracks[item] : 39 + item - tracks.length;
                hold(item, items[item][3]);
            } else if (kind == 8) {
                points += appeal;
            } else if (kind == 9) {
                visitors /= 2;
            } else if (kind == 10) {
                money += 10 * visitors;
            } else if (kind == 14) {
                // Costs a tenth of the item's price, rounded down.
                money -= items[item][0] / 10;
            }
            event[0] = kind;
            event[1] = item;
        }
        return event;
    }

    /** A held item of kinds 0-7 drawn at random, or -1. */
    private int heldUpgrade() {
        // Starts at a random row and wraps, returning the first match from there.
        int start = random(items.length);
        for (int q = 0; q < items.length; q++) {
            int k = (start + q) % items.length;
            if (held[k] && items[k][1] >= 0 && items[k][1] <= 7) {
                return k;
            }
        }
        return -1;
    }

    int points() {
        return points;
    }

    int visitors() {
        return visitors;
    }

    int money() {
        return money;
    }

    /** Appeal: the sum of the held items' values. */
    int appeal() {
        int appeal = 0;
        for (int k = 0; k < items.length; k++) {
            if (held[k]) {
                appeal += items[k][2];
            }
        }
        return appeal;
    }

    /** The n-th held item of the kind, or -1. */
    int heldOfKind(int kind, int n) {
        for (int k = 0; k < items.length; k++) {
            // n is counted down only on matching items, because of the short-circuit.
            if (held[k] && items[k][1] == kind && n-- == 0) {
                return k;
            }
        }
        return -1;
    }

    boolean isAvailable(int item) {
        return available[item];
    }

    void setAvailable(int item, boolean on) {
        available[item] = on;
    }

    boolean isHeld(int item) {
        return held[item];
    }

    boolean canAfford(int item) {
        return money >= itemColumn(item, 0);
    }

    /**
     * Buys the item: pays its price and holds it, letting go of the other item of its kind. A
     * bonus 41-43 brings its guest (id + 4) for the same time; the next-world rows 1000 and 1001
     * are only paid.
     */
    void buy(int item) {
        money -= itemColumn(item, 0);
        // Ids from 1000 have no row, so they are only paid.
        if (item < 1000) {
            hold(item, items[item][3]);
            if (item >= 41 && item <= 43) {
                // The guest lasts for the bonus's time, and it drops any other item of the guest's
                // kind.
                hold(item + 4, items[item][3]);
            }
        }
    }

    /** Column of the item's row; 1000 and 1001 cost 20000 and 30000 and have no kind. */
    int itemColumn(int item, int column) {
        if (item >= 1000) {
            return column == 0 ? 10000 * (item - 998) : -1;
        }
        return items[item][column];
    }

    /** Seconds left of the kind's held item, 0 when none. */
    int secondsLeft(int kind) {
        int item = heldOfKind(kind, 0);
        return item == -1 ? 0 : timeLeft[item];
    }

    boolean noneHeld(int kind) {
        return heldOfKind(kind, 0) == -1;
    }

    /** A number from 0 to n - 1, taken from the high bits of a linear congruential step. */
    int random(int n) {
        // int overflow wraps modulo 2^32, which the step relies on.
        randomState = randomState * 1103515245 + 12345;
        // The top 24 bits scaled by n and shifted down give 0 to n - 1. For n = 6, the highest
        // state gives 5.
        return (int) ((randomState >>> 8) * (long) n >> 24);
    }

    /** Cheat keys: digit d adds d x 1000 x (world + 1) money and d x 100 points. */
    void cheat(int keyCode, int world) {
        if (keyCode >= '0' && keyCode <= '9') {
            money += (keyCode - '0') * 1000 * (world + 1);
            points += (keyCode - '0') * 100;
        }
    }

    private void hold(int item, int time) {
        for (int k = 0; k < items.length; k++) {
            // This clears the item itself too. Dropped items keep a stale timeLeft, which
            // runSecond ignores because it checks held first.
            if (items[k][1] == items[item][1]) {
                held[k] = false;
            }
        }
        held[item] = true;
        timeLeft[item] = time;
    }
}
