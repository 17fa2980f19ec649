package kd.hr.haos.business.service.ext;

public class StaffRuleConfigExtend {
    public static StaffRuleConfigExtend getInstance() { throw new UnsupportedOperationException(); }
    public boolean skipBURepeatConfigValidator() { throw new UnsupportedOperationException(); }
}
