/*
 * Supplies one shared extension object: on the first call to getInstance the holder takes the
 * first StaffRuleConfigExtend provider found by ServiceLoader, or a plain instance when none is
 * registered, and keeps it afterwards.
 */
package kd.hr.haos.business.service.ext;

import java.util.ServiceLoader;

import com.google.common.collect.Iterables;

/**
 * 编制规则配置扩展点：二开继承本类并在 META-INF/services/kd.hr.haos.business.service.ext.StaffRuleConfigExtend
 * 中登记子类即可覆盖默认行为，未登记时取默认实现
 */
public class StaffRuleConfigExtend {

    protected StaffRuleConfigExtend() {
    }

    private static class Instance {
        private static final StaffRuleConfigExtend INSTANCE = Iterables.getFirst(
                ServiceLoader.load(StaffRuleConfigExtend.class), new StaffRuleConfigExtend());
    }

    public static StaffRuleConfigExtend getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 是否跳过BU编制规则配置查重校验（同一组织同一年度只能有一份配置），默认不跳过
     */
    public boolean skipBURepeatConfigValidator() {
        return false;
    }
}
