/*
 * Decides whether a staff record's use-org entries, and the multi-dimension entries nested under
 * each, must be regenerated by a sync. It walks the "bentryentity" collection and returns true at
 * once on the first entry or nested entry whose id is 0. Otherwise it collects every id and
 * compares the totals with the row counts that StaffCommonService.queryCount reports for the two
 * detail tables.
 */
package kd.hr.haos.business.service.staff.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class StaffSyncSevrice {

    /**
     * Supplies the prefixes that name each multi-dimension sub-collection.
     */
    private StaffExtEntryHelper staffExtEntryHelper = new StaffExtEntryHelper();

    /**
     * 判断员工主数据中使用组织分录、multip多维分录是否存在，是否需要数据同步重新生成
     */
    public boolean isNeedSync(DynamicObject staff) {
        DynamicObjectCollection useOrgCol = staff.getDynamicObjectCollection("bentryentity");
        List<Long> useOrgEntryIdlist = new ArrayList<>(useOrgCol.size());
        List<Long> mulDimEntryIdlist = new ArrayList<>(useOrgCol.size());
        for (DynamicObject useOrg : useOrgCol) {
            long orgEntryId = useOrg.getLong("id");
            if (orgEntryId == 0L) {
                return true;
            }
            useOrgEntryIdlist.add(orgEntryId);

            // Each prefix yields a collection name of prefix + "entryentity"; a use-org entry
            // without that property is skipped rather than failing.
            for (String prefix : staffExtEntryHelper.getAllMulPrefix()) {
                String entity = prefix + "entryentity";
                if (useOrg.containsProperty(entity)) {
                    DynamicObjectCollection mulCol = useOrg.getDynamicObjectCollection(entity);
                    for (DynamicObject mul : mulCol) {
                        long mulEntryId = mul.getLong("id");
                        if (mul.getLong("id") == 0L) {
                            return true;
                        }
                        mulDimEntryIdlist.add(mulEntryId);
                    }
                }
            }
        }
        // 明细表中的记录数少于分录数时需要同步
        int useOrgCount = StaffCommonService.queryCount("haos_useorgdetail", useOrgEntryIdlist);
        int mulDimCount = StaffCommonService.queryCount("haos_muldimendetail", mulDimEntryIdlist);
        // For example, 3 collected use-org ids but only 2 matching detail rows gives 3 > 2, so a
        // sync is needed; equal counts on both tables give false.
        if (useOrgEntryIdlist.size() > useOrgCount || mulDimEntryIdlist.size() > mulDimCount) {
            return true;
        }
        return false;
    }
}
