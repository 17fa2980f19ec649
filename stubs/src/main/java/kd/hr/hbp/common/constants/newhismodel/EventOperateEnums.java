package kd.hr.hbp.common.constants.newhismodel;

/**
 * 金蝶 HR 平台历史模型事件枚举的替身：只有“变更前失效”这一数据状态。
 */
public enum EventOperateEnums {

    CHANGE_BEFORE_STATUS_INVALIDED("-2");

    private final String value;

    EventOperateEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
