import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings, the current state, stored records and the two modes.
 */
final class Store {

    /** Share mode and break-reminder mode, from the application properties. */
    static boolean shareMode;
    static boolean breakMode;

    /** Repaint the menu. */
    static boolean repaintMenu;

    private static int state;
    private static int[] settings;
    private static String writeName;
    private static ByteArrayOutputStream written;

    static int state() {
        return state;
    }

    static void setState(int newState) {
        state = newState;
    }

    /** Setting slot; slot 3 sound and slot 11 hints, 0 on and 1 off. */
    static int setting(int slot) {
        // Settings are read from the record only on first use. Later calls use the cached array,
        // even if the record changes.
        loadSettings();
        return settings[slot];
    }

    static void setSetting(int slot, int value) {
        loadSettings();
        settings[slot] = value;
        // The whole array is rewritten as 12 ints, 48 bytes, on every change, so the record keeps
        // the slots in array order.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int k = 0; k < settings.length; k++) {
                out.writeInt(settings[k]);
            }
        } catch (IOException e1) {
        }
        store("settings", bytes.toByteArray());
    }

    private static void loadSettings() {
        if (settings == null) {
            // If the record is missing, all slots are 0. If it is short, the unread slots stay 0,
            // because reading stops at the IOException.
            settings = new int[12];
            DataInputStream in = read("settings");
            try {
                for (int k = 0; in != null && k < settings.length; k++) {
                    settings[k] = in.readInt();
                }
            } catch (IOException e1) {
            }
        }
    }

    /** The stored record name, or null when there is none. */
    static DataInputStream read(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record 1 is used. An empty store or a missing store both read as no record.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreException e1) {
            return null;
        }
    }

    /** A stream whose bytes become record name at close(). */
    static DataOutputStream write(String name) {
        // Only one write can be pending. A later write() replaces both the name and the buffer.
        writeName = name;
        written = new ByteArrayOutputStream();
        return new DataOutputStream(written);
    }

    /** Finishes the open read or write; a write replaces the stored record. */
    static void close() {
        // With no write pending this does nothing, so it can also end a read.
        if (writeName != null) {
            store(writeName, written.toByteArray());
            writeName = null;
            written = null;
        }
    }

    private static void store(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The store holds a single record. The first save adds it as record 1, and later saves
            // overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e1) {
        }
    }
}
