/*
 * Links the third business dimension rows under each staff record's use-org entries to rows
 * already saved in the database. The constructor first loads the stored rows through
 * initDimensionInfoByStaffId. It then fills boEntryIdMap with row ids, keyed by use-org boid and
 * dimension id, and adds the keys of rows in the change-before-invalid status to invalidIdList.
 * setEntryId later reads that shared cache for each use-org entry.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

/**
 * 任职组织第三业务维度子责任链
 */
public class ThirdDimensionSaveChain extends AbstractMultiSaveService {

    /**
     * Fixes this chain to the basicData3 dimension, which supplies the entry entity name, the
     * dimension field and the entry base data field used below.
     */
    private static DynamicDimensionEnum dynamicDimensionEnum = DynamicDimensionEnum.basicData3;

    public ThirdDimensionSaveChain(DynamicObject[] staffDynArr) {
        super(staffDynArr, dynamicDimensionEnum.getEntryentityName());
        initDimensionInfoByStaffId(staffIdList);
        for (DynamicObject staffDyn : staffDynArr) {
            String enable = staffDyn.getString("enable");
            long staffId = staffDyn.getLong("id");
            List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
            logger.info("ThirdDimensionSaveChain.init.entryDataFromDB.length:{}", CollectionUtils.isEmpty(entryDataFromDBList) ? "null" : entryDataFromDBList.size());
            // Only staff whose enable value is "1" and who have stored rows feed the caches; other
            // staff leave them untouched.
            if ("1".equals(enable) && !CollectionUtils.isEmpty(entryDataFromDBList)) {
                for (DynamicObject entryData : entryDataFromDBList) {
                    // 收集业务维度
                    long dimensionId = entryData.getLong(dynamicDimensionEnum.getDimenSionIdentity() + "_id");
                    // Rows without a dimension value are skipped. The key joins both ids, so
                    // use-org boid 100 and dimension 7 give "100-7"; a later row with the same key
                    // overwrites the earlier id.
                    if (dimensionId != 0L) {
                        long useOrgBoId = entryData.getLong("useorg.boid");
                        String key = useOrgBoId + "-" + dimensionId;
                        String dataStatus = entryData.getString("datastatus");
                        if (EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue().equals(dataStatus)) {
                            // 设置失效id，排除除该条记录外的其他所有有效数据(因为可能有多条记录，最终存在一条为有效数据，因此在全部保存后，再排除除有效数据外的其他所有数据）
                            invalidIdList.add(key);
                        }
                        // 缓存数据库中已存在的数据
                        boEntryIdMap.put(key, entryData.getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * 缓存数据库中任职表中的所有人员的第三业务维度信息数据
     *
     * @param staffIdList 人员id集合
     */
    @Override
    protected final void initDimensionInfoByStaffId(List<Long> staffIdList) {
        // Loads only stored rows whose dimension field is non-zero and that pass the org
        // permission filter for multi-row entries.
        QFilter jobFilter = new QFilter(dynamicDimensionEnum.getDimenSionIdentity(), "!=", 0L);
        QFilter permFilter = StaffCommonService.getOrgPermQFilterForMultiEntry();
        jobFilter.and(permFilter);
        staffIdVsEntryDataFromDBMap = getStaffInfoByStaffIdList(jobFilter);
    }

    @Override
    protected void setEntryId(Long staffId, DynamicObject useOrgEntry) {
        // Nothing is set for staff with no stored rows. Otherwise the entry's own use-org boid and
        // its nested dimension rows go to setEntryField together with boEntryIdMap, whose keys
        // were built in the constructor.
        List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
        if (!CollectionUtils.isEmpty(entryDataFromDBList)) {
            // 获取行政组织明细和人员业务维度信息的新老关系
            DynamicObjectCollection jobInfos = useOrgEntry.getDynamicObjectCollection(dynamicDimensionEnum.getEntryentityName());
            long useOrgBoId = useOrgEntry.getLong("buseorg.boid");
            setEntryField(dynamicDimensionEnum.getEntryBaseDataIdentity(), useOrgBoId, jobInfos, boEntryIdMap);
        }
    }
}
