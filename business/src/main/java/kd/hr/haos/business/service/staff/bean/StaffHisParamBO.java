/*
 * Reports, for one detail entity, the rows to save and the ids of rows left unchanged;
 * OrgStaffSaveService keeps both sets and deletes that staff's other rows in the entity. The
 * two-argument constructor uses an empty unchanged list, so only the rows being saved are kept.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编制明细保存参数：实体、待保存的记录及未变更的记录id
 */
public class StaffHisParamBO {

    private final String entityName;
    private final List<DynamicObject> dyns;
    private final List<Long> noChangeIdList;

    public StaffHisParamBO(String entityName, List<DynamicObject> dyns) {
        this(entityName, dyns, Collections.emptyList(), null, null);
    }

    /**
     * @param noChangeIdList           未变更的数据id集合
     * @param onlyOrgVersionChangeList 只变更了组织版本的数据id集合
     * @param staffId                  编制id
     */
    public StaffHisParamBO(String entityName, List<DynamicObject> dyns, List<Long> noChangeIdList,
                           List<Long> onlyOrgVersionChangeList, Long staffId) {
        this.entityName = entityName;
        this.dyns = dyns;
        this.noChangeIdList = noChangeIdList;
    }

    public String getEntityName() {
        return entityName;
    }

    public List<DynamicObject> getDyns() {
        return dyns;
    }

    public List<Long> getNoChangeIdList() {
        return noChangeIdList;
    }
}
