/*
 * Saves each staff record's detail data by running a chain of save steps and then writing what the
 * chain reports. For each staff a fresh chain is wired: duty organization, then use organization,
 * then position, then job, labor relation type and the five dimension steps. The head of the chain
 * is given an empty StaffHisParamBO list, and the loop below reads that list entity by entity,
 * deleting the staff's stale rows and saving the reported ones.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.staff.bean.StaffHisParamBO;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制保存入口：串联职务组织、使用组织及多维度的保存链路，并保存各明细数据
 */
public class OrgStaffSaveService {

    /**
     * 保存编制的职务组织、使用组织及多维度明细（逐个编制执行链路）；
     * 库中已从单据移除的明细被删除，临时数据（enable 为 10）整体替换
     *
     * @param staffDynArr 编制对象数组
     */
    public void save(DynamicObject[] staffDynArr) {
        for (DynamicObject staffDyn : staffDynArr) {
            // A one-element array gives every staff its own chain objects and its own result list.
            DynamicObject[] curStaffDynArr = new DynamicObject[]{staffDyn};
            DutyOrgInfoSaveChain dutyOrgChain = new DutyOrgInfoSaveChain(curStaffDynArr);
            UseOrgInfoSaveChain useOrgChain = new UseOrgInfoSaveChain(curStaffDynArr);
            PositionInfoSaveChain positionChain = new PositionInfoSaveChain(curStaffDynArr);
            dutyOrgChain.setNextStaffSaveService(useOrgChain);
            useOrgChain.setPreStaffSaveService(dutyOrgChain);
            useOrgChain.setNextStaffSaveService(positionChain);
            // 任职经历链路带出其余多维度链路
            AbstractMultiSaveService preMultiSaveService = positionChain;
            // Links the remaining multi-dimension steps in list order behind the position step:
            // job, labor relation type, then the first to fifth dimensions.
            for (AbstractMultiSaveService multiSaveService : Lists.newArrayList(
                new JobInfoSaveChain(curStaffDynArr), new LaborRelTypeInfoSaveChain(curStaffDynArr),
                new FirstDimensionSaveChain(curStaffDynArr), new SecondDimensionSaveChain(curStaffDynArr),
                new ThirdDimensionSaveChain(curStaffDynArr), new FourthDimensionSaveChain(curStaffDynArr),
                new FifthDimensinoSaveChain(curStaffDynArr))) {
                preMultiSaveService.setNextMultiSaveService(multiSaveService);
                preMultiSaveService = multiSaveService;
            }

            List<StaffHisParamBO> staffHisParamBOs = Lists.newArrayListWithExpectedSize(16);
            dutyOrgChain.invokeStaffSave(curStaffDynArr, staffHisParamBOs);
            boolean isTemp = "10".equals(staffDyn.getString("enable"));
            for (StaffHisParamBO staffHisParamBO : staffHisParamBOs) {
                String entityName = staffHisParamBO.getEntityName();
                Set<Long> keepIdSet = staffHisParamBO.getDyns().stream().map(dyn -> dyn.getLong("id"))
                    .collect(Collectors.toSet());
                // Rows to keep are the ids being saved plus the unchanged ids; saving ids 11 and
                // 12 with unchanged id 13 deletes every other row of this staff in that entity.
                keepIdSet.addAll(staffHisParamBO.getNoChangeIdList());
                QFilter removedFilter = new QFilter("staff", QFilter.equals, staffDyn.getLong("id"))
                    .and(new QFilter("id", "not in", keepIdSet));
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
                // Non-temporary staff also pass the entity's permission filter, which is null for
                // entities other than use-org and multi-dimension details; temporary staff delete
                // by the removed-rows filter alone.
                helper.deleteByFilter(new QFilter[]{removedFilter, isTemp ? null : getOrgPermQFilter(entityName)});
                helper.save(staffHisParamBO.getDyns().toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 链路加载库中明细时所用的组织权限过滤，无权限的明细不删除
     */
    private static QFilter getOrgPermQFilter(String entityName) {
        if ("haos_useorgdetail".equals(entityName)) {
            return StaffCommonService.getOrgPermQFilterForUseOrgEntry();
        }
        return "haos_muldimendetail".equals(entityName) ? StaffCommonService.getOrgPermQFilterForMultiEntry() : null;
    }
}
