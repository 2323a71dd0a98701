/*
 * Wraps one MIDP RecordStore. open opens or creates the named store and reports whether it already
 * holds records. getRecord and setRecord use record 1 whatever num is, and addRecord appends.
 * Errors are caught: add and set report them as false, open reports false, and getRecord ignores
 * them.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {
    RecordStore store;

    public final boolean open(String name) {
        boolean flag = true;

        try {
            store = RecordStore.openRecordStore(name, true);
            // A store that was just created has no records, so false here can mean no saved data
            // as well as an error.
            if (store.getNumRecords() <= 0) flag = false;
        }
        catch (Exception e) {
            flag = false;
            System.out.println("openRecord error = " + e);
        }

        return flag;
    }

    /**
     * The result is false when the write fails or no store was ever opened.
     */
    public final boolean addRecord(byte[] src, int len) {
        try {
            store.addRecord(src, 0, len);
        }
        catch (Exception e) {
            return false;
        }

        if (store == null) return false;
        return true;
    }

    // 总是写入第1条记录
    public final boolean setRecord(int num, byte[] src, int len) {
        try {
            store.setRecord(1, src, 0, len);

        }
        catch (Exception e) {
            return false;
        }

        if (store == null) return false;
        return true;
    }

    // 总是读取第1条记录
    public final void getRecord(int num, byte[] dst) {
        try {
            store.getRecord(1, dst, 0);
        }
        catch (Exception e) {
        }

        if (store == null) return;
    }
}
