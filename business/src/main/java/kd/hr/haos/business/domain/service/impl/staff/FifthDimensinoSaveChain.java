/*
 * Prepares the save of staff records' fifth dynamic-dimension entries. It loads the stored
 * dimension rows that each staff has and that the current user may see under the organization
 * permission filter. The constructor runs that query, then indexes each enabled staff's rows into
 * boEntryIdMap by a "useOrgBoId-dimensionId" key, and collects keys invalidated before a change
 * into invalidIdList. setEntryId later takes one use-organization entry and passes that map to
 * setEntryField. The query has to finish before the indexing loop, because the loop reads
 * staffIdVsEntryDataFromDBMap.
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
 * 第五维度信息保存校验
 *
 */
public class FifthDimensinoSaveChain extends AbstractMultiSaveService {
    /**
     * The basicData5 constant supplies the entry entity name, the dimension field and the entry
     * base-data field used below; being static, it is shared by every instance.
     */
    private static DynamicDimensionEnum dynamicDimensionEnum = DynamicDimensionEnum.basicData5;

    public FifthDimensinoSaveChain(DynamicObject[] staffDynArr) {
        super(staffDynArr, dynamicDimensionEnum.getEntryentityName());
        // 查某集合下所有人员的数据
        initDimensionInfoByStaffId(staffIdList);
        // 遍历一次，拿到存库的维度信息
        for (DynamicObject staffDyn : staffDynArr) {
            String enable = staffDyn.getString("enable");
            long staffId = staffDyn.getLong("id");
            // A staff with no visible stored rows gets null or an empty list here, and the check
            // below skips it either way.
            List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
            logger.info("FourthDimensionSaveChain.init.entryDataFromDB.length:{}", CollectionUtils.isEmpty(entryDataFromDBList) ? "null" : entryDataFromDBList.size());

            // 把启用的数据放进去
            if ("1".equals(enable) && !CollectionUtils.isEmpty(entryDataFromDBList)) {
                for (DynamicObject entryData : entryDataFromDBList) {
                    // The dimension id comes from the enum's field name plus "_id"; a row with no
                    // dimension value reads as 0 and adds no key.
                    long dimensionId = entryData.getLong(dynamicDimensionEnum.getDimenSionIdentity() + "_id");
                    if (dimensionId == 0) {
                        continue;
                    }
                    long useOrgBoId = entryData.getLong("useorg.boid");
                    // Example: use-org boid 100 and dimension id 7 give key "100-7"; a later row
                    // with the same key replaces the stored entry id.
                    String key = useOrgBoId + "-" + dimensionId;
                    String datastatus = entryData.getString("datastatus");
                    // 记下哪些数据是变更之前失效的，Pass掉
                    if (EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue().equals(datastatus)) {
                        // The key still reaches boEntryIdMap below, so an invalidated row is both
                        // marked and mapped.
                        invalidIdList.add(key);
                    }
                    boEntryIdMap.put(key, entryData.getLong("id"));
                }
            }
        }
    }

    @Override
    protected final void initDimensionInfoByStaffId(List<Long> staffIdList) {
        // 构造维度基础过滤
        QFilter jobFilter = new QFilter(dynamicDimensionEnum.getDimenSionIdentity(), "!=", 0L);
        // 权限过滤
        QFilter permFilter = StaffCommonService.getOrgPermQFilterForMultiEntry();
        jobFilter.and(permFilter);
        // 取出每个人员可看到的维度信息
        staffIdVsEntryDataFromDBMap = getStaffInfoByStaffIdList(jobFilter);
    }

    @Override
    protected void setEntryId(Long staffId, DynamicObject useOrgEntry) {
        List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
        if (CollectionUtils.isEmpty(entryDataFromDBList)) {
            return;
        }

        DynamicObjectCollection jobInfos = useOrgEntry.getDynamicObjectCollection(dynamicDimensionEnum.getEntryentityName());
        long useOrgBoId = useOrgEntry.getLong("buseorg.boid");
        setEntryField(dynamicDimensionEnum.getEntryBaseDataIdentity(), useOrgBoId, jobInfos, boEntryIdMap);
    }
}
