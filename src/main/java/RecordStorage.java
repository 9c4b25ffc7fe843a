/*
 * Wraps one RMS record store that openStore opens, creating it if needed. Every other instance
 * method works on that store, so openStore must come first. Failures are caught: open, close, add
 * and delete print a message, while recordCount and readRecord quietly return a fallback value.
 */
import javax.microedition.rms.RecordStore;

public class RecordStorage {

    private RecordStore recordStore;
    private String storeName;

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
            System.out.println(name + " - " + ex.getMessage());
        }
    }

    public void openStore(String name) {
        storeName = name;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception ex) {
            System.out.println("open " + storeName + " error:" + ex.getMessage());
        }
    }

    public void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("close " + storeName + " error:" + ex.getMessage());
        }
    }

    /**
     * Returns 0 when the store is not open or the count fails.
     */
    public int recordCount() {
        int count = 0;

        try {
            count = recordStore.getNumRecords();
        } catch (Exception ex) {
        }
        return count;
    }

    /**
     * Returns 0 on failure, which RMS never uses as a record ID because its IDs start at 1.
     */
    public int addRecord(byte[] data) {
        int recordId = 0;

        try {
            recordId = recordStore.addRecord(data, 0, data.length);
        } catch (Exception ex) {
            System.out.println("Engine Error:addRecord");
        }
        return recordId;
    }

    /**
     * Returns null for a missing ID or for any failure.
     */
    public byte[] readRecord(int recordId) {
        byte[] data = null;

        try {
            data = recordStore.getRecord(recordId);
        } catch (Exception ex) {
        }
        return data;
    }
}
