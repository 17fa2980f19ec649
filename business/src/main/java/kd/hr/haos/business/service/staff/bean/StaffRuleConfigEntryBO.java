/*
 * Represents one organization scope of a staff rule config entry: the config document, the
 * administrative organization, the include-sub flag, the structure long number and the referenced
 * staff id, all fixed at construction. Ids and names are not copied but read from the held objects
 * when asked.
 */
package kd.hr.haos.business.service.staff.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 编制规则配置分录明细：分录行展开到每个组织范围（带结构长编码）
 */
public class StaffRuleConfigEntryBO {

    private final ExtendedDataEntity ruleConfigDataEntity;
    private final DynamicObject adminOrg;
    private final boolean includeSub;
    private final String structLongNumber;
    private final Long staffId;

    /**
     * @param ruleConfigDataEntity 编制规则配置单据
     * @param adminOrg             组织范围中的行政组织
     * @param includeSub           是否包含下级
     * @param structLongNumber     行政组织的结构长编码
     * @param staffId              引用的编制id，未引用为0
     */
    public StaffRuleConfigEntryBO(ExtendedDataEntity ruleConfigDataEntity, DynamicObject adminOrg, boolean includeSub,
                                  String structLongNumber, Long staffId) {
        this.ruleConfigDataEntity = ruleConfigDataEntity;
        this.adminOrg = adminOrg;
        this.includeSub = includeSub;
        this.structLongNumber = structLongNumber;
        this.staffId = staffId;
    }

    public Long getRuleConfigId() {
        // Read from the wrapped document's data entity on each call, so it follows that entity's
        // current id.
        return ruleConfigDataEntity.getDataEntity().getLong("id");
    }

    public ExtendedDataEntity getRuleConfigDataEntity() {
        return ruleConfigDataEntity;
    }

    public Long getAdminOrgId() {
        // Read from the organization object on each call rather than copied at construction.
        return adminOrg.getLong("id");
    }

    public String getAdminOrgName() {
        return adminOrg.getString("name");
    }

    public boolean getIncludeSub() {
        return includeSub;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public Long getStaffId() {
        return staffId;
    }
}
