/* Stand-in for the host platform: names the database a statement runs on (the stand-in has one). */
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
