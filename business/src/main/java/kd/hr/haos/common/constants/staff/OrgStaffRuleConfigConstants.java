package kd.hr.haos.common.constants.staff;

/**
 * 编制规则配置常量
 */
public interface OrgStaffRuleConfigConstants {
}
