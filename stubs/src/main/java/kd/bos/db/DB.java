/* Stand-in for the host platform: raw SQL on the stand-in's database, and ids from its sequence. */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.host.Database;

public class DB {
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Database.execute(sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Database.executeBatch(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Database.query(sql, null, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return Database.query(sql.getSql(), sql.getParams(), null);
    }

    public static PreparedStatement prepareStatement(DBRoute route, String sql) {
        return Database.prepare(sql);
    }

    public static long genLongId(String name) {
        return Database.nextId();
    }

    public static long[] genLongIds(String name, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Database.nextId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Database.nextId();
    }
}
