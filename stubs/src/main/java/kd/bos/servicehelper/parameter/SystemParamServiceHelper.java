package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * 苍穹平台系统参数服务的替身：组织的参数是内存库中 bos_sysparameter 记录（org 组织，params 参数 Map）。
 */
public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadAppParameterFromCache(Long orgId) {
        List<DynamicObject> records = MemoryStore.query("bos_sysparameter", new QFilter[]{new QFilter("org", "=", orgId)});
        return records.isEmpty() ? new HashMap<>() : new HashMap<>((Map<String, Object>) records.get(0).get("params"));
    }
}
