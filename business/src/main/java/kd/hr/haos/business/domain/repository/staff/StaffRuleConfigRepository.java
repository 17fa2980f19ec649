/*
 * Gives shared, lazily created access to haos_staffruleconfig and passes any field list and
 * filters straight to the helper, leaving the query's shape to the caller.
 */
package kd.hr.haos.business.domain.repository.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.IRepository;

/**
 * 编制规则配置（haos_staffruleconfig）
 */
public class StaffRuleConfigRepository extends HAOSBaseRepository implements IRepository {

    private StaffRuleConfigRepository() {
        super("haos_staffruleconfig");
    }

    private static class Instance {
        private static StaffRuleConfigRepository INSTANCE = new StaffRuleConfigRepository();
    }

    public static StaffRuleConfigRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * No enable or version condition is added here; the caller's filters are the whole condition.
     */
    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return this.serviceHelper.queryOriginalArray(fields, filters);
    }
}
