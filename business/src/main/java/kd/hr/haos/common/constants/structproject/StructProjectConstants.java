package kd.hr.haos.common.constants.structproject;

import java.util.function.Supplier;

import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;

/**
 * 架构方案常量
 */
public interface StructProjectConstants {

    /**
     * 行政组织架构方案的过滤条件，每次取得新的条件
     */
    Supplier<QFilter> ORG_STRUCT_FILTER = () -> new QFilter("structproject", QFilter.equals, AdminOrgConstants.ADMINORG_STRUCT);
}
