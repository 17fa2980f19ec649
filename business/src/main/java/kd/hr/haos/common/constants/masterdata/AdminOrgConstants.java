package kd.hr.haos.common.constants.masterdata;

/**
 * 行政组织常量
 */
public interface AdminOrgConstants {

    /**
     * 行政组织架构方案
     */
    Long ADMINORG_STRUCT = 1010L;
}
