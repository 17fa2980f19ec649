package kd.bos.workflow.engine.impl.util;

import java.util.Collection;

/**
 * 苍穹平台工作流集合工具的替身。
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
