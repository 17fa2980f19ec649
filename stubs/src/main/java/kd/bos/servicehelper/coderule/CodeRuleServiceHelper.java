package kd.bos.servicehelper.coderule;

import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * 苍穹平台编码规则服务的替身：编码规则是内存库中 bos_coderule 的记录（bizobject 实体名，org 组织，空为所有组织）。
 */
public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static boolean isExist(String entityName, String orgId) {
        QFilter orgFilter = new QFilter("org", "=", null);
        if (orgId != null) {
            orgFilter.or("org", "=", orgId);
        }
        return !MemoryStore.query("bos_coderule", new QFilter[]{new QFilter("bizobject", "=", entityName), orgFilter}).isEmpty();
    }
}
