/*
 * Gives instance-level access to the multi-dimension entry prefixes under a use org, "c" to "j",
 * delegating to StaffEntryTempHelperEnum.
 */
package kd.hr.haos.business.service.staff.service;

import java.util.List;

import kd.hr.haos.business.service.staff.helper.StaffEntryTempHelperEnum;

/**
 * 编制扩展分录帮助类
 */
public class StaffExtEntryHelper {

    /**
     * 使用组织下全部多维度分录的前缀
     */
    public List<String> getAllMulPrefix() {
        return StaffEntryTempHelperEnum.getMultiPrefixList();
    }
}
