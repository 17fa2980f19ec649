/*
 * Prepares the save of staff appointment-history entries held in "centryentity", keyed by duty
 * work role. The constructor builds the staff id list from the records, loads each staff's
 * permitted stored rows that have a duty work role, and then indexes the enabled staff's rows.
 * Each "useOrgBoId-dutyWorkRoleId" key maps to its stored entry id in boEntryIdMap, and keys of
 * rows invalidated before a change go into invalidIdList. setEntryId passes that map and one
 * use-organization entry's collection to setEntryField.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

/**
 * 任职经历信息保存校验
 *
 */
public class PositionInfoSaveChain extends AbstractMultiSaveService {
    public PositionInfoSaveChain(DynamicObject[] staffDynArr) {
        // 指定为任职经历的字段id
        super(staffDynArr, "centryentity");

        // Takes each record's "id" in array order, keeping duplicates, and builds the list this
        // constructor passes to the query.
        List<Long> staffIdList = Arrays.stream(staffDynArr)
                .map(dyn -> dyn.getLong("id"))
                .collect(Collectors.toList());
        // 查某集合下所有人员的数据
        initDimensionInfoByStaffId(staffIdList);
        // 遍历一次，拿到存库的任职经历
        for(DynamicObject staffDyn : staffDynArr) {
            String enable = staffDyn.getString("enable");
            long staffId = staffDyn.getLong("id");
            List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
            // Logs how many stored rows this staff has, or "null" when there are none.
            logger.info("PositionInfoSaveChain.init.entryDataFromDB.length:{}", CollectionUtils.isEmpty(entryDataFromDBList) ? "null" : entryDataFromDBList.size());

            // 把启用的数据放进去
            if ("1".equals(enable) && !CollectionUtils.isEmpty(entryDataFromDBList)) {
                for (DynamicObject entryData : entryDataFromDBList) {
                    // A duty work role id of 0 means the row has no role, and it is skipped.
                    long dutyWorkRoleId = entryData.getLong("dutyworkrole.id");
                    if (dutyWorkRoleId == 0) {
                        continue;
                    }
                    long useOrgBoId = entryData.getLong("useorg.boid");
                    // Example: boid 100 with role id 21 gives "100-21"; two rows with that key
                    // leave the later row's entry id in the map.
                    String key = useOrgBoId + "-" + dutyWorkRoleId;
                    String datastatus = entryData.getString("datastatus");
                    // 记下哪些数据是变更之前失效的，Pass掉
                    if (EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue().equals(datastatus)) {
                        // Marked rows still get mapped below, so the two collections can overlap.
                        invalidIdList.add(key);
                    }
                    boEntryIdMap.put(key, entryData.getLong("id"));
                }
            }
        }
    }

    @Override
    protected final void initDimensionInfoByStaffId(List<Long> staffIdList) {
        // 构造基础的的任职经历基础过滤
        QFilter dutyWorkRoleFilter = new QFilter("dutyworkrole", "!=", 0L);
        // 权限过滤
        QFilter permFilter = StaffCommonService.getOrgPermQFilterForMultiEntry();
        dutyWorkRoleFilter.and(permFilter);
        // 取出每个人员可看到的任职经历
        staffIdVsEntryDataFromDBMap = getStaffInfoByStaffIdList(dutyWorkRoleFilter);
    }

    @Override
    protected void setEntryId(Long staffId, DynamicObject useOrgEntry) {
        List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
        if (CollectionUtils.isEmpty(entryDataFromDBList)) {
            return;
        }

        DynamicObjectCollection positionInfos = useOrgEntry.getDynamicObjectCollection("centryentity");
        long useOrgBoId = useOrgEntry.getLong("buseorg.boid");
        setEntryField("cdutyworkrole.id", useOrgBoId, positionInfos, boEntryIdMap);
    }
}
