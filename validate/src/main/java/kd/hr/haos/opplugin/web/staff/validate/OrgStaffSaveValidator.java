/*
 * Runs the general save checks on staffing records. Each record goes through OrgStaffValidContext
 * for the current operation, and every message it returns becomes an error. The record is then
 * refused while its organization or the record itself has an unfinished synchronization task, but
 * only when StaffSyncSevrice reports that the record needs synchronizing.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.staff.service.StaffSyncSevrice;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidContext;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 编制信息通用保存校验
 */
public class OrgStaffSaveValidator extends HRDataBaseValidator {

    /**
     * One service instance per validator, used for every record of the batch.
     */
    private ISyncPersonStaffService syncPersonStaffService = new SyncPersonStaffServiceImpl();

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();

        StaffSyncSevrice staffSyncSevrice = new StaffSyncSevrice();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject targetObject = dataEntity.getDataEntity();

            // A new context is built for each record and operation key; an empty result adds no
            // error.
            OrgStaffValidContext orgStaffValidContext = new OrgStaffValidContext(targetObject, operateKey);
            List<CalibratorBean> result = orgStaffValidContext.valid();
            if (!CollectionUtils.isEmpty(result)) {
                result.forEach(calibratorResult -> addErrorMessage(dataEntity, calibratorResult.getMessage()));
            }

            Long orgId = targetObject.getLong("org.id");
            Long id = targetObject.getLong("id");
            // 校验编制信息下的组织架构组织是否正在同步中，同步中不能进行操作
            boolean orgSyncing = syncPersonStaffService.isOrgSyncIng(orgId);
            // 当前编制信息记录是否正在同步中
            boolean staffSyncing = syncPersonStaffService.isStaffSyncIng(id);
            // The sync-need check runs only when a task is pending. If both tasks are pending and
            // synchronization is needed, both messages are added.
            if (orgSyncing || staffSyncing) {
                // 仅在需要同步时才校验
                boolean needCheck = staffSyncSevrice.isNeedSync(dataEntity.getDataEntity());
                if (needCheck) {
                    if (orgSyncing) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("组织体系管理组织下存在未完成的同步任务。", "OrgStaffSaveValidator_0", "hrmp-haos-opplugin"));
                    }

                    if (staffSyncing) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("编制信息存在未完成的占编数据同步任务。", "OrgStaffSaveValidator_1", "hrmp-haos-opplugin"));
                    }
                }
            }
        }
    }
}
