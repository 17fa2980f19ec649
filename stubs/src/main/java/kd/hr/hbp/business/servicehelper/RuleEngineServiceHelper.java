package kd.hr.hbp.business.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * 金蝶 HR 平台规则引擎的替身：场景的规则是内存库中 hrcs_rule 的记录
 * （scene 场景，field 字段，compare 比较符，value 值）；记录满足场景中任一规则即为命中。
 */
public final class RuleEngineServiceHelper {

    private RuleEngineServiceHelper() {
    }

    /**
     * 逐条判断记录是否命中场景的规则，结果与记录一一对应
     */
    public static List<Boolean> batchCallRuleEngine(String scene, List<DynamicObject> records) {
        List<QFilter> rules = MemoryStore.query("hrcs_rule", new QFilter[]{new QFilter("scene", "=", scene)}).stream()
                .map(rule -> new QFilter(rule.getString("field"), rule.getString("compare"), rule.get("value")))
                .collect(Collectors.toList());
        return records.stream().map(record -> rules.stream().anyMatch(rule -> rule.test(record))).collect(Collectors.toList());
    }
}
