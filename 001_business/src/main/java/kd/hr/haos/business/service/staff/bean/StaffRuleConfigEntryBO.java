package kd.hr.haos.business.service.staff.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class StaffRuleConfigEntryBO {
    public StaffRuleConfigEntryBO(ExtendedDataEntity ruleConfigDataEntity, DynamicObject adminOrg, boolean includeSub, String structLongNumber, Long staffId) { }
    public Long getRuleConfigId() { throw new UnsupportedOperationException(); }
    public ExtendedDataEntity getRuleConfigDataEntity() { throw new UnsupportedOperationException(); }
    public Long getAdminOrgId() { throw new UnsupportedOperationException(); }
    public String getAdminOrgName() { throw new UnsupportedOperationException(); }
    public boolean getIncludeSub() { throw new UnsupportedOperationException(); }
    public String getStructLongNumber() { throw new UnsupportedOperationException(); }
    public Long getStaffId() { throw new UnsupportedOperationException(); }
}
