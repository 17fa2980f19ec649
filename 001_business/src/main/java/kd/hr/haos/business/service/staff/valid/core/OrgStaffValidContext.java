package kd.hr.haos.business.service.staff.valid.core;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;

public class OrgStaffValidContext {
    public OrgStaffValidContext(DynamicObject staff, String operateKey) { }
    public List<CalibratorBean> valid() { throw new UnsupportedOperationException(); }
}
