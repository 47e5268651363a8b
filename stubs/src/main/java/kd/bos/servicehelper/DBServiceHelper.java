/* Stand-in for the host platform: ids from the stand-in's sequence. */
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static long[] genLongIds(String name, int count) {
        return DB.genLongIds(name, count);
    }

    public static String[] genStringIds(String name, int count) {
        long[] ids = DB.genLongIds(name, count);
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            out[i] = String.valueOf(ids[i]);
        }
        return out;
    }
}
