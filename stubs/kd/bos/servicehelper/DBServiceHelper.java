// Stand-in for the host platform's id service: ids from the store's sequence.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static String genStringId() {
        return DB.genStringId(null);
    }

    public static long genGlobalLongId() {
        return DB.genLongId(null);
    }

    public static long[] genLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }
}
