/*
 * Contract for deleting organization staff occupancy details by use organization, employment
 * relation and type, or person, and for building them from employment relations.
 */
package kd.hr.haos.business.domain.service.staff;

import java.util.Date;
import java.util.List;

public interface IOrgUseStaffDetailService {
    void delByUseOrgIdAndDateList(List<Long> useOrgIdList, Date date);
    void delByDepEmpIdListInStaffTYPE(List<Long> depEmpIdList, List<String> staffTypeList);
    void delByPersonIdAndDateList(List<Long> personIdList, Date date);
    void saveByDepempIdList(List<Long> depEmpIdList);
}
