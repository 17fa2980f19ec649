/*
 * Queries enabled haos_staff records (enable equal to "1"): all of them, those outside a given id
 * list, or those of one organization, through a lazily created shared instance.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.IRepository;

/**
 * 编制信息（haos_staff）
 */
public class StaffRepository extends HAOSBaseRepository implements IRepository {

    private StaffRepository() {
        super("haos_staff");
    }

    /**
     * Holder idiom: the instance is built on first access to getInstance and then reused.
     */
    private static class Instance {
        private static StaffRepository INSTANCE = new StaffRepository();
    }

    public static StaffRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 已启用的编制
     */
    public DynamicObject[] queryEnableDyns() {
        return this.serviceHelper.query("id, name, year, org", enabledFilter().toArray());
    }

    /**
     * 已启用且不在指定id中的编制
     */
    public DynamicObject[] queryEnableAndNotInIdDyns(List<Long> ids) {
        // Same condition and fields as queryEnableDyns plus an id not-in condition, so records
        // whose ids appear in the list are left out.
        QFilter filter = enabledFilter().and("id", "not in", ids);
        return this.serviceHelper.query("id, name, year, org", filter.toArray());
    }

    /**
     * 组织下已启用的编制
     *
     * @param orgId 组织id
     */
    public DynamicObject[] queryEnableDynsByOrgId(Long orgId) {
        return this.serviceHelper.query("id, org", enabledFilter().and("org", QFilter.equals, orgId).toArray());
    }
}
