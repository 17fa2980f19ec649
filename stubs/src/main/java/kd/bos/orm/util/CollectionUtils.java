package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/**
 * 苍穹平台集合工具的替身。
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
