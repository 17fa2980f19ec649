/*
 * Contract for splitting staff person records into lists keyed by rule outcome.
 */
package kd.hr.haos.business.domain.service.staff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IStaffProjectService {
    Map<String, List<DynamicObject>> batchCallRuleEngineFromSync(List<DynamicObject> staffPersonInfos);
}
