/*
 * Maintains the organization staff occupancy details of haos_orgusestaffdetail: three methods
 * delete rows by use organization, by employment relation and occupancy type, or by person, and
 * saveByDepempIdList builds rows from organization person staff information. Each saved row is
 * linked to a use-organization detail found through the enabled staffs, so the person data's use
 * organizations must appear among the use-organization details of enabled staffs.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailRepository;
import kd.hr.haos.business.domain.service.staff.IOrgUseStaffDetailService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织占编明细（haos_orgusestaffdetail）服务
 */
public class OrgUseStaffDetailServiceImpl implements IOrgUseStaffDetailService {

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgusestaffdetail");

    /**
     * 删除使用组织在指定日期及之后的占编明细
     */
    @Override
    public void delByUseOrgIdAndDateList(List<Long> useOrgIdList, Date date) {
        // bsed >= date is inclusive, so rows starting on the date itself are removed too.
        serviceHelper.deleteByFilter(new QFilter("useorg", QFilter.in, useOrgIdList).and("bsed", ">=", date).toArray());
    }

    /**
     * 删除任职关系在指定占编类型中的占编明细
     */
    @Override
    public void delByDepEmpIdListInStaffTYPE(List<Long> depEmpIdList, List<String> staffTypeList) {
        // An empty list returns early, issuing no delete.
        if (CollectionUtils.isEmpty(depEmpIdList)) {
            return;
        }
        serviceHelper.deleteByFilter(new QFilter("orgperson", QFilter.in, depEmpIdList)
                .and("stafftype", QFilter.in, staffTypeList).toArray());
    }

    /**
     * 删除人员在指定日期及之后的占编明细
     */
    @Override
    public void delByPersonIdAndDateList(List<Long> personIdList, Date date) {
        serviceHelper.deleteByFilter(new QFilter("person", QFilter.in, personIdList).and("bsed", ">=", date).toArray());
    }

    /**
     * 按任职关系的组织人员占编信息生成占编明细，每条关联其使用组织在已启用编制中的使用组织明细
     */
    @Override
    public void saveByDepempIdList(List<Long> depEmpIdList) {
        // Nothing is queried or saved for an empty list.
        if (CollectionUtils.isEmpty(depEmpIdList)) {
            return;
        }
        DynamicObject[] orgPersonStaffInfos = new HRBaseServiceHelper("haos_orgpersonstaffinfo").queryOriginalArray(
                "personstaffinfo, orgperson, person, useorg, bsed", new QFilter("orgperson", QFilter.in, depEmpIdList).toArray());
        List<Long> staffIds = Arrays.stream(StaffRepository.getInstance().queryEnableDyns())
                .map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        // Keys are use-organization business ids and values detail ids; when two enabled staffs
        // share a use organization the first detail returned wins, so useorg 100 with details 5
        // and 8 maps to 5.
        Map<Long, Long> useOrgDetailIdMap = Arrays.stream(UseOrgDetailRepository.getInstance().queryUseOrgDynArrByIdList(staffIds))
                .collect(Collectors.toMap(dyn -> dyn.getLong("useorg.boid"), dyn -> dyn.getLong("id"), (a, b) -> a));
        DynamicObject[] details = Arrays.stream(orgPersonStaffInfos).map(info -> {
            Long useOrgDetailId = useOrgDetailIdMap.get(info.getLong("useorg"));
            // A record whose use organization has no detail aborts the whole call; since all rows
            // are built before the save, none of the batch is saved.
            if (useOrgDetailId == null) {
                throw new KDException(new ErrorCode("haos_orgusestaffdetail", String.format(ResManager.loadKDString(
                        "使用组织“%s”不在已启用的编制中，无法生成占编明细。", "OrgUseStaffDetailServiceImpl_0",
                        "hrmp-haos-business"), info.getLong("useorg"))));
            }
            DynamicObject detail = serviceHelper.generateEmptyDynamicObject();
            detail.set("useorg", info.getLong("useorg"));
            detail.set("useorgdetail", useOrgDetailId);
            detail.set("personstaffinfo", info.getLong("personstaffinfo"));
            detail.set("orgperson", info.getLong("orgperson"));
            detail.set("person", info.getLong("person"));
            // Every generated row gets occupancy type "1" and starts on the bsed of its source
            // record.
            detail.set("stafftype", "1");
            detail.set("bsed", info.getDate("bsed"));
            return detail;
        }).toArray(DynamicObject[]::new);
        serviceHelper.save(details);
    }
}
