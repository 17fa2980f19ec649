package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * 苍穹平台权限服务的替身：用户可见的组织是内存库中 perm_userorg 的记录（user 用户 id，org 组织 id）；
 * 用户没有记录时可见全部组织。
 */
public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /**
     * 用户可见的组织 id，全部可见时为 null
     */
    public static Set<Long> getAllPermOrgs(long userId) {
        List<DynamicObject> records = MemoryStore.query("perm_userorg", new QFilter[]{new QFilter("user", "=", userId)});
        return records.isEmpty() ? null : records.stream().map(record -> record.getLong("org")).collect(Collectors.toSet());
    }
}
