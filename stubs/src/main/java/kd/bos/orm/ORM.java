package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 苍穹平台 ORM 的替身：只发放不重复的新 id。
 */
public class ORM {

    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000_000L);

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.getAndIncrement();
        }
        return ids;
    }
}
