/*
 * Lists the five business dimensions of a staff, each with the one-letter prefix of its entry
 * under a use org and its field in the multi-dimension detail. For basicData1 the entry is
 * "fentryentity" and the base-data id path is "fbasicdata1.id". StaffEntryTempHelperEnum reads the
 * prefix back from the entry name.
 */
package kd.hr.haos.common.constants.staff;

/**
 * 编制的业务维度：维度在使用组织下的分录及其在多维度明细中的字段
 */
public enum DynamicDimensionEnum {

    basicData1("f", "basicdata1"),
    basicData2("g", "basicdata2"),
    basicData3("h", "basicdata3"),
    basicData4("i", "basicdata4"),
    basicData5("j", "basicdata5");

    private final String prefix;
    private final String dimenSionIdentity;

    DynamicDimensionEnum(String prefix, String dimenSionIdentity) {
        this.prefix = prefix;
        this.dimenSionIdentity = dimenSionIdentity;
    }

    /**
     * 使用组织下的维度分录
     */
    public String getEntryentityName() {
        return prefix + "entryentity";
    }

    /**
     * 多维度明细（haos_muldimendetail）中的维度字段
     */
    public String getDimenSionIdentity() {
        return dimenSionIdentity;
    }

    /**
     * 分录中维度基础资料的 id
     */
    public String getEntryBaseDataIdentity() {
        return prefix + dimenSionIdentity + ".id";
    }
}
