package kd.hr.haos.business.domain.service.impl.staff;

import java.util.Date;
import java.util.List;

import kd.hr.haos.business.domain.service.staff.IOrgUseStaffDetailService;

public class OrgUseStaffDetailServiceImpl implements IOrgUseStaffDetailService {
    public void delByUseOrgIdAndDateList(List<Long> useOrgIdList, Date date) { throw new UnsupportedOperationException(); }
    public void delByDepEmpIdListInStaffTYPE(List<Long> depEmpIdList, List<String> staffTypeList) { throw new UnsupportedOperationException(); }
    public void delByPersonIdAndDateList(List<Long> personIdList, Date date) { throw new UnsupportedOperationException(); }
    public void saveByDepempIdList(List<Long> depEmpIdList) { throw new UnsupportedOperationException(); }
}
