/*
 * requiresNew takes a full snapshot of MemoryStore when it is called.
 */
package kd.bos.db.tx;

/**
 * 苍穹平台事务的替身：requiresNew 记下内存库此刻的数据。
 */
public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
