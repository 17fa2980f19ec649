/*
 * Prepares the save of staff position entries held in "dentryentity". The constructor loads each
 * staff's stored rows that have a position and pass the organization permission filter. For
 * enabled staff it maps a "useOrgBoId-jobId" key to each row's entry id in boEntryIdMap, and lists
 * the keys of rows invalidated before a change in invalidIdList. setEntryId then passes that map
 * and one use-organization entry's position collection to setEntryField.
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
 * 岗位信息保存校验
 *
 */
public class JobInfoSaveChain extends AbstractMultiSaveService {
    public JobInfoSaveChain(DynamicObject[] staffDynArr) {
        // 指定为岗位信息的字段id
        super(staffDynArr, "dentryentity");

        // 查某集合下所有人员的人员岗位数据
        initDimensionInfoByStaffId(staffIdList);

        // 遍历一次，拿到存库的人员岗位信息
        for (DynamicObject staffDyn : staffDynArr) {
            String enable = staffDyn.getString("enable");
            long staffId = staffDyn.getLong("id");
            List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
            // Reports the number of stored rows for this staff, or "null" when there are none.
            logger.info("JobInfoSaveChain.init.entryDataFromDB.length:{}", CollectionUtils.isEmpty(entryDataFromDBList) ? "null" : entryDataFromDBList.size());

            // 把启用的数据放进去
            if ("1".equals(enable) && !CollectionUtils.isEmpty(entryDataFromDBList)) {
                for (DynamicObject entryData : entryDataFromDBList) {
                    // A position id of 0 means the row has no position, and such rows produce no
                    // key.
                    long jobId = entryData.getLong("job.id");
                    if (jobId == 0) {
                        continue;
                    }
                    long useOrgBoId = entryData.getLong("useorg.boid");
                    // Example: use-org boid 100 and position id 55 give "100-55"; a repeated key
                    // keeps the last row's entry id.
                    String key = useOrgBoId + "-" + jobId;
                    String datastatus = entryData.getString("datastatus");
                    // 记下哪些数据是变更之前失效的，Pass掉
                    if (EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue().equals(datastatus)) {
                        invalidIdList.add(key);
                    }
                    boEntryIdMap.put(key, entryData.getLong("id"));
                }
            }
        }
    }

    @Override
    protected final void initDimensionInfoByStaffId(List<Long> staffIdList) {
        // 构造基础的岗位信息基础过滤
        QFilter jobFilter = new QFilter("job", "!=", 0L);
        // 权限过滤
        QFilter permFilter = StaffCommonService.getOrgPermQFilterForMultiEntry();
        jobFilter.and(permFilter);
        // 取出每个人员可看到的岗位信息
        staffIdVsEntryDataFromDBMap = getStaffInfoByStaffIdList(jobFilter);
    }

    @Override
    protected void setEntryId(Long staffId, DynamicObject useOrgEntry) {
        // 取出人员对应的岗位信息
        List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
        if (CollectionUtils.isEmpty(entryDataFromDBList)) {
            return;
        }

        DynamicObjectCollection jobInfos = useOrgEntry.getDynamicObjectCollection("dentryentity");
        long useOrgBoId = useOrgEntry.getLong("buseorg.boid");
        setEntryField("djob.id", useOrgBoId, jobInfos, boEntryIdMap);
    }
}
