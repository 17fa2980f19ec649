package kd.hr.haos.common.constants.staff;

/**
 * 编制信息常量
 */
public interface OrgStaffConstants {
}
