package kd.bos.db;

/**
 * 苍穹平台数据库路由的替身：内存库只有一个，路由无需区分。
 */
public class DBRoute {

    /**
     * routeKey is ignored here, while the platform uses it to pick a database.
     */
    public DBRoute(String routeKey) {
    }
}
