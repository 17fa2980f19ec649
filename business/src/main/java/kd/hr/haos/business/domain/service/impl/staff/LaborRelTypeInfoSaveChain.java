/*
 * Prepares the save of staff labor-relation-type entries held in "eentryentity". The constructor
 * first queries each staff's stored rows that have a labor relation type and pass the organization
 * permission filter. It then indexes the rows of enabled staff by a "useOrgBoId-laborRelTypeId"
 * key into boEntryIdMap, and records in invalidIdList the keys whose rows were invalidated before
 * a change. setEntryId hands that map, with one use-organization entry's labor-type collection, to
 * setEntryField.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

/**
 * 用工关系类型信息信息保存校验
 *
 */
public class LaborRelTypeInfoSaveChain extends AbstractMultiSaveService {
    public LaborRelTypeInfoSaveChain(DynamicObject[] staffDynArr) {
        // 指定为用工关系类型信息的字段id
        super(staffDynArr, "eentryentity");

        // 查某集合下所有人员的数据
        initDimensionInfoByStaffId(staffIdList);
        // 遍历一次，拿到存库的用工关系类型信息
        for(DynamicObject staffDyn : staffDynArr) {
            String enable = staffDyn.getString("enable");
            long staffId = staffDyn.getLong("id");
            List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
            // Logs the stored row count for this staff, or "null" when the list is missing or
            // empty.
            logger.info("LaborRelTypeInfoSaveChain.init.entryDataFromDB.length:{}", CollectionUtils.isEmpty(entryDataFromDBList) ? "null" : entryDataFromDBList.size());

            // 把启用的数据放进去
            if ("1".equals(enable) && !CollectionUtils.isEmpty(entryDataFromDBList)) {
                for (DynamicObject entryData : entryDataFromDBList) {
                    // A labor relation type id of 0 means the row has none set, and it is skipped.
                    long laborRelTypeId = entryData.getLong("laborreltype.id");
                    if (laborRelTypeId == 0) {
                        continue;
                    }
                    long useOrgBoId = entryData.getLong("useorg.boid");
                    String datastatus = entryData.getString("datastatus");
                    // Example: boid 100 with labor type id 3 gives "100-3"; for a repeated key the
                    // last row's entry id is kept.
                    String key = useOrgBoId + "-" + laborRelTypeId;
                    // 记下哪些数据是变更之前失效的，Pass掉
                    if (EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue().equals(datastatus)) {
                        invalidIdList.add(key);
                    }
                    // The entry id is stored even when the key was just marked invalid.
                    boEntryIdMap.put(key, entryData.getLong("id"));
                }
            }
        }
    }

    @Override
    protected final void initDimensionInfoByStaffId(List<Long> staffIdList) {
        // 构造基础的用工关系类型信息基础过滤
        QFilter laborFilter = new QFilter("laborreltype", "!=", 0L);
        // 权限过滤
        QFilter permFilter = StaffCommonService.getOrgPermQFilterForMultiEntry();
        laborFilter.and(permFilter);
        // 取出每个人员可看到的用工关系类型信息
        staffIdVsEntryDataFromDBMap = getStaffInfoByStaffIdList(laborFilter);
    }

    @Override
    protected void setEntryId(Long staffId, DynamicObject useOrgEntry) {
        List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
        if (CollectionUtils.isEmpty(entryDataFromDBList)) {
            return;
        }

        DynamicObjectCollection laborInfos = useOrgEntry.getDynamicObjectCollection("eentryentity");
        long useOrgBoId = useOrgEntry.getLong("buseorg.boid");
        setEntryField("elaborreltype.id", useOrgBoId, laborInfos, boEntryIdMap);
    }
}
