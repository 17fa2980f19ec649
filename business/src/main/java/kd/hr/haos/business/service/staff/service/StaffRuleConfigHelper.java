/*
 * Asks the platform code-rule service whether an entity has a code rule, passing the org id as a
 * string, or null when no org is given. It has only a static method and a private constructor.
 */
package kd.hr.haos.business.service.staff.service;

import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编制规则配置帮助类
 */
public class StaffRuleConfigHelper {

    private StaffRuleConfigHelper() {
    }

    /**
     * 实体是否存在编码规则
     *
     * @param entityName 实体标识
     * @param orgId      组织id，为空时只看所有组织适用的编码规则
     */
    public static Boolean codeRuleExistFlag(String entityName, Long orgId) {
        return CodeRuleServiceHelper.isExist(entityName, orgId == null ? null : String.valueOf(orgId));
    }
}
