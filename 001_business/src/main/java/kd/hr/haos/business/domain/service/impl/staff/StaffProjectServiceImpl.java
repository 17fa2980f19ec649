package kd.hr.haos.business.domain.service.impl.staff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.service.staff.IStaffProjectService;

public class StaffProjectServiceImpl implements IStaffProjectService {
    public Map<String, List<DynamicObject>> batchCallRuleEngineFromSync(List<DynamicObject> staffPersonInfos) { throw new UnsupportedOperationException(); }
}
