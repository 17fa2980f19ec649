/*
 * close restores the snapshot only after markRollback; otherwise changes remain.
 */
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

/**
 * 苍穹平台事务句柄的替身：markRollback 之后 close，内存库回到 requiresNew 时的样子。
 */
public class TXHandle {

    private final Map<String, Map<Long, DynamicObject>> snapshot = MemoryStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            MemoryStore.restore(snapshot);
        }
    }
}
