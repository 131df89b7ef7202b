// Stand-in for the host platform's id generator: ids from the same sequence as DB.genLongId.
package kd.bos.id;

import kd.bos.db.DB;

public class ID {
    public static long genLongId() {
        return DB.genLongId(null);
    }

    public static long[] genLongIds(int count) {
        return DB.genLongIds(null, count);
    }

    public static String genStringId() {
        return DB.genStringId(null);
    }
}
