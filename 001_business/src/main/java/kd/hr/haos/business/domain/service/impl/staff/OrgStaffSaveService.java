package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.staff.bean.StaffHisParamBO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制保存入口：串联职务组织、使用组织及多维度的保存链路，并保存各明细数据
 */
public class OrgStaffSaveService {

    /**
     * 保存编制的职务组织、使用组织及多维度明细（逐个编制执行链路）
     *
     * @param staffDynArr 编制对象数组
     */
    public void save(DynamicObject[] staffDynArr) {
        for (DynamicObject staffDyn : staffDynArr) {
            DynamicObject[] curStaffDynArr = new DynamicObject[]{staffDyn};
            DutyOrgInfoSaveChain dutyOrgChain = new DutyOrgInfoSaveChain(curStaffDynArr);
            UseOrgInfoSaveChain useOrgChain = new UseOrgInfoSaveChain(curStaffDynArr);
            PositionInfoSaveChain positionChain = new PositionInfoSaveChain(curStaffDynArr);
            dutyOrgChain.setNextStaffSaveService(useOrgChain);
            useOrgChain.setPreStaffSaveService(dutyOrgChain);
            useOrgChain.setNextStaffSaveService(positionChain);
            // 任职经历链路带出其余多维度链路
            AbstractMultiSaveService preMultiSaveService = positionChain;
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
            for (StaffHisParamBO staffHisParamBO : staffHisParamBOs) {
                new HRBaseServiceHelper(staffHisParamBO.getEntityName())
                    .save(staffHisParamBO.getDyns().toArray(new DynamicObject[0]));
            }
        }
    }
}
