package kd.hr.haos.business.service.staff.service;

public class StaffRuleConfigHelper {
    public static Boolean codeRuleExistFlag(String entityName, Long orgId) { throw new UnsupportedOperationException(); }
}
