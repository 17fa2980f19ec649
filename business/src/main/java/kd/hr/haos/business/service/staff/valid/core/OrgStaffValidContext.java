/*
 * Checks a staff's entries for duplicates and returns one localized message per repeat without
 * throwing. Duty-org rows are keyed by the duty org's business-object id, and use-org rows by the
 * use org's. Within each use-org row, every multi-dimension entry (prefixes c to j) is keyed by
 * use org, prefix and dimension id. The key sets span the whole staff, and a message is raised for
 * the second and each later occurrence.
 */
package kd.hr.haos.business.service.staff.valid.core;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.staff.helper.StaffEntryTempHelperEnum;

/**
 * 编制保存前的校验：同一编制内职务组织、使用组织不可重复，同一使用组织下的维度值不可重复
 */
public class OrgStaffValidContext {

    /**
     * Resource project used for the loadKDString lookups.
     */
    private static final String PROJECT_NAME = "hrmp-haos-business";

    private final DynamicObject staff;

    /**
     * @param staff      编制
     * @param operateKey 操作标识（现有校验不区分操作）
     */
    public OrgStaffValidContext(DynamicObject staff, String operateKey) {
        this.staff = staff;
    }

    /**
     * 执行校验
     *
     * @return 每处重复一条校验结果
     */
    public List<CalibratorBean> valid() {
        List<CalibratorBean> results = Lists.newArrayListWithExpectedSize(4);
        Set<String> dutyOrgKeySet = Sets.newHashSetWithExpectedSize(16);
        // Three rows with the same duty org give two messages, because only a failed set addition
        // reports.
        for (DynamicObject dutyOrgEntry : staff.getDynamicObjectCollection("aentryentity")) {
            if (!dutyOrgKeySet.add(dutyOrgEntry.getString("adutyorg.boid"))) {
                results.add(new CalibratorBean(String.format(ResManager.loadKDString("职务组织“%s”重复。",
                    "OrgStaffValidContext_0", PROJECT_NAME), dutyOrgEntry.getString("adutyorg.name"))));
            }
        }
        Set<String> useOrgKeySet = Sets.newHashSetWithExpectedSize(16);
        Set<String> multiKeySet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject useOrgEntry : staff.getDynamicObjectCollection("bentryentity")) {
            String useOrgBoId = useOrgEntry.getString("buseorg.boid");
            String useOrgName = useOrgEntry.getString("buseorg.name");
            if (!useOrgKeySet.add(useOrgBoId)) {
                results.add(new CalibratorBean(String.format(ResManager.loadKDString("使用组织“%s”重复。",
                    "OrgStaffValidContext_1", PROJECT_NAME), useOrgName)));
            }
            // 使用组织下各维度分录，以使用组织及维度值为键
            for (String prefix : StaffEntryTempHelperEnum.getMultiPrefixList()) {
                // The key field path is prefix plus field: "c" plus "dutyworkrole" gives
                // "cdutyworkrole", read from the rows of "centryentity".
                String keyField = prefix + StaffEntryTempHelperEnum.getKeyFieldByPrefix(prefix);
                for (DynamicObject multiEntry : useOrgEntry.getDynamicObjectCollection(prefix + "entryentity")) {
                    // Example key "1-c2" means use org 1, prefix c, id 2. The prefix keeps equal
                    // ids in different dimensions apart. Because the set spans all use-org rows, a
                    // repeated use org also reports its repeated dimension values.
                    String key = useOrgBoId + "-" + prefix + multiEntry.getString(keyField + ".id");
                    if (!multiKeySet.add(key)) {
                        results.add(new CalibratorBean(String.format(ResManager.loadKDString("使用组织“%s”下的“%s”重复。",
                            "OrgStaffValidContext_2", PROJECT_NAME), useOrgName, multiEntry.getString(keyField + ".name"))));
                    }
                }
            }
        }
        return results;
    }
}
