/*
 * Splits person employment records with the haos_staffnotoccupy rule-engine scene into those that
 * hit the not-occupy rule and the rest.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.service.staff.IStaffProjectService;
import kd.hr.hbp.business.servicehelper.RuleEngineServiceHelper;

/**
 * 编制方案服务
 */
public class StaffProjectServiceImpl implements IStaffProjectService {

    /**
     * 不占编规则的规则引擎场景
     */
    private static final String NOT_OCCUPY_SCENE = "haos_staffnotoccupy";

    /**
     * 以不占编规则区分人员任职记录
     *
     * @return match 命中不占编规则的记录，notmatch 其余记录
     */
    @Override
    public Map<String, List<DynamicObject>> batchCallRuleEngineFromSync(List<DynamicObject> staffPersonInfos) {
        // Results are read by position, so the i-th result decides the i-th record; the list must
        // hold at least as many entries as there are records.
        List<Boolean> results = RuleEngineServiceHelper.batchCallRuleEngine(NOT_OCCUPY_SCENE, staffPersonInfos);
        List<DynamicObject> matchDyns = Lists.newArrayList();
        List<DynamicObject> notMatchDyns = Lists.newArrayList();
        for (int i = 0; i < staffPersonInfos.size(); i++) {
            (results.get(i) ? matchDyns : notMatchDyns).add(staffPersonInfos.get(i));
        }
        // Both keys are always present; with no input each maps to an empty list.
        Map<String, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(2);
        result.put("match", matchDyns);
        result.put("notmatch", notMatchDyns);
        return result;
    }
}
