/*
 * Looks up haos_useorgdetail rows for a set of staff ids; queryUseOrgIdList builds on
 * queryUseOrgDynArrByIdList and reduces its rows to distinct use-organization business ids.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.IRepository;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

/**
 * 编制使用组织明细（haos_useorgdetail）
 */
public class UseOrgDetailRepository extends HAOSBaseRepository implements IRepository {

    private UseOrgDetailRepository() {
        super("haos_useorgdetail");
    }

    private static class Instance {
        private static UseOrgDetailRepository INSTANCE = new UseOrgDetailRepository();
    }

    public static UseOrgDetailRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 编制的使用组织id（业务id）
     *
     * @param staffIds 编制id
     */
    public List<Long> queryUseOrgIdList(List<Long> staffIds) {
        // Duplicates are removed keeping the first occurrence, so two details of the same
        // organization under different staffs yield that organization's boid once.
        return Arrays.stream(queryUseOrgDynArrByIdList(staffIds)).map(dyn -> dyn.getLong("useorg.boid"))
                .distinct().collect(Collectors.toList());
    }

    /**
     * 编制的有效使用组织明细（未因变更失效）
     *
     * @param staffIds 编制id
     */
    public DynamicObject[] queryUseOrgDynArrByIdList(List<Long> staffIds) {
        QFilter filter = new QFilter("staff", QFilter.in, staffIds);
        // Details whose datastatus is the change-before invalidated value of EventOperateEnums are
        // left out; every other status stays.
        filter.and("datastatus", "!=", EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue());
        return this.serviceHelper.query("staff, useorg", filter.toArray());
    }
}
