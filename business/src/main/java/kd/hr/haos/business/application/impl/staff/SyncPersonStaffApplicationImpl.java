/*
 * Rebuilds organization staffing detail records from person data, either for all people under the
 * use organizations found from an organization or a staffing record, or for a given list of
 * persons. Each entry point resolves its scope and deletes existing detail from the start date. It
 * then passes person rows to syncStaff, which runs the rule engine and splits the rows into
 * matched and unmatched groups. Matched people lose their detail of types 1, 3 and 4. Unmatched
 * rows are saved as person staffing info, and the ids that save returns get new detail records.
 */
package kd.hr.haos.business.application.impl.staff;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.application.staff.ISyncPersonStaffApplication;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailRepository;
import kd.hr.haos.business.domain.service.impl.staff.OrgUseStaffDetailServiceImpl;
import kd.hr.haos.business.domain.service.impl.staff.StaffProjectServiceImpl;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.service.staff.IOrgUseStaffDetailService;
import kd.hr.haos.business.domain.service.staff.IStaffProjectService;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.haos.business.service.staff.bean.PageHelperVO;
import kd.hr.haos.business.service.staff.bean.StaffSyncPersonInfoHelperBo;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;

/**
 * 同步人员信息到组织任职信息
 */
public class SyncPersonStaffApplicationImpl implements ISyncPersonStaffApplication, OrgStaffConstants {

    private static Log LOG = LogFactory.getLog(SyncPersonStaffApplicationImpl.class);
    private ISyncPersonStaffService syncPersonStaffService = new SyncPersonStaffServiceImpl();
    private IOrgUseStaffDetailService iOrgUseStaffDetailService = new OrgUseStaffDetailServiceImpl();
    private IStaffProjectService staffProjectService = new StaffProjectServiceImpl();

    private int progress =0;
    @Override
    public void doSyncBuAllPerson(Long orgId, Date startDate) {
        LOG.info("start sync person info to staff, orgId = {}",orgId);
        List<Long> useOrgIdList = syncPersonStaffService.queryUseOrgIdListByOrgId(orgId);
        LOG.info("1. get useOrgIdList end, size={}, list={}",useOrgIdList.size(),useOrgIdList);
        //参数校验
        if(CollectionUtils.isEmpty(useOrgIdList)){
            // An empty scope stops here, before any detail is deleted.
            return;
        }
        doSyncBuAllPerson(useOrgIdList,startDate);
        LOG.info("sync end ,orgId = {}",orgId);
    }

    @Override
    public void doSyncStaffAllPerson(Long staffId, Date startDate) {
        LOG.info("start sync person info to staff, staffId = {}",staffId);
        // Resolves use organizations from the single staffing id instead of from an organization;
        // after this, the flow is the same as the organization entry point.
        List<Long> useOrgIdList = UseOrgDetailRepository.getInstance().queryUseOrgIdList(Collections.singletonList(staffId));
        LOG.info("1. get useOrgIdList end, size={}, list={}",useOrgIdList.size(),useOrgIdList);
        //参数校验
        if (CollectionUtils.isEmpty(useOrgIdList)) {
            return;
        }
        doSyncBuAllPerson(useOrgIdList, startDate);
        LOG.info("sync end ,staffId = {}",staffId);
    }

    @Override
    public int getProgress(){
        return progress;
    }

    /**
     * Detail for every listed use organization from startDate is deleted before any page is
     * fetched, so people no longer returned do not keep old detail. syncHelperBo carries the start
     * date and the paging state between getOrgPerson calls.
     */
    private void doSyncBuAllPerson(List<Long> useOrgIdList, Date startDate) {
        // 1.删除所有使用组织对应的组织任职信息
        iOrgUseStaffDetailService.delByUseOrgIdAndDateList(useOrgIdList, startDate);
        StaffSyncPersonInfoHelperBo syncHelperBo =new StaffSyncPersonInfoHelperBo(startDate);
        boolean flag =true;
        while (flag) {
            PageHelperVO pageHelperVO =syncPersonStaffService.getOrgPerson(syncHelperBo,useOrgIdList);
            List<DynamicObject> staffPersonInfos = pageHelperVO.getStaffDimensionDy();
            int pageCount =pageHelperVO.getPageCount();
            // The page that triggers the stop is still synced below. Nothing here changes
            // syncHelperBo, so the loop depends on getOrgPerson moving it forward. For example,
            // with pageCount 3 the loop ends after the call at which getPage() first reports 4.
            if(pageCount<syncHelperBo.getPage()){
                flag =false;
            }
            LOG.info("staffPersonInfos_count ={}", staffPersonInfos.size());
            // 2.投递人员到组织任职信息中
            syncStaff(staffPersonInfos,false);
        }
    }

    /**
     * fromRevise only controls the first deletion: a revision keeps the people's existing type 1
     * detail, so it survives for those the rule engine does not match.
     */
    private void syncStaff(List<DynamicObject> staffPersonInfos,boolean fromRevise) {
        if(CollectionUtils.isEmpty(staffPersonInfos)){
            return;
        }
        List<Long> depEmpIdList = staffPersonInfos.stream().map(dyn -> dyn.getLong("orgperson")).collect(Collectors.toList());
        if(!fromRevise) {
            iOrgUseStaffDetailService.delByDepEmpIdListInStaffTYPE(depEmpIdList, Collections.singletonList("1"));
        }
        // 3.执行组织任职规则，调用规则引擎
        Map<String,List<DynamicObject>> result =staffProjectService.batchCallRuleEngineFromSync(staffPersonInfos);
        // getOrDefault gives an empty list when the rule engine result lacks the match or notmatch
        // key, so the deletion and saves below run on empty input.
        List<DynamicObject> matchRuleDyns = result.getOrDefault("match",Lists.newArrayList());
        // 4.删除符合规则人员的组织任职数据，保存人员在组织任职信息
        iOrgUseStaffDetailService.delByDepEmpIdListInStaffTYPE(matchRuleDyns.stream().map(dyn -> dyn.getLong("orgperson")).collect(Collectors.toList()), Arrays.asList("1", "3", "4"));
        //不符合规则的数据保存至组织任职信息
        List<DynamicObject> notMatchRuleDyns=result.getOrDefault("notmatch",Lists.newArrayList());
        DynamicObject[] notMatchRuleDynArr = notMatchRuleDyns.toArray(new DynamicObject[0]);
        // Only the depemp ids returned by this save get new detail records.
        List<Long> needAddStaffDepempList =syncPersonStaffService.saveToPersonStaffInfo(notMatchRuleDynArr);
        iOrgUseStaffDetailService.saveByDepempIdList(needAddStaffDepempList);
    }

    @Override
    public void doSyncByPersonId(List<Long> person,Date startDate,boolean fromRevise) {
        // Persons are read before their detail from startDate is deleted. The delete runs even
        // when no rows come back, in which case syncStaff returns at once.
        StaffSyncPersonInfoHelperBo syncHelperBo =new StaffSyncPersonInfoHelperBo(startDate);
        List<DynamicObject> staffPersonInfos = syncPersonStaffService.getPerson( syncHelperBo,person);
        iOrgUseStaffDetailService.delByPersonIdAndDateList(person, startDate);
        syncStaff(staffPersonInfos,fromRevise);
    }
}
