package kd.bos.orm.query;

/**
 * 苍穹平台比较符常量的替身。
 */
public final class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String like = "like";

    private QCP() {
    }
}
