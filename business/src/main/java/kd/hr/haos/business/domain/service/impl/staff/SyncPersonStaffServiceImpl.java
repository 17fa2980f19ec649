/*
 * Feeds the staff synchronization task: it finds the use organizations of enabled staffs, reads
 * hrpi_empposorgrel employment records in those organizations, and writes them as person and
 * organization person staff information. Lookups by organization are paged in memory through the
 * helper bean; lookups by person are not. In-progress flags live in a distributed cache under a
 * prefix plus an id; the dispatch methods set them before scheduling SyncSpecialRuleStaffTask, and
 * the two status checks report whether a key exists.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobForm;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailRepository;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.haos.business.service.staff.bean.PageHelperVO;
import kd.hr.haos.business.service.staff.bean.StaffSyncPersonInfoHelperBo;
import kd.hr.haos.business.task.SyncSpecialRuleStaffTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 同步人员雇员服务
 */
public class SyncPersonStaffServiceImpl implements ISyncPersonStaffService {

    /**
     * A key's presence marks a sync in progress; the stored value is never read.
     */
    private static final DistributeSessionlessCache CACHE = DistributeSessionlessCache.getCache("haos_staffsync");
    private static final String ORG_SYNC_TAG = "haos_orgsyncing_";
    private static final String STAFF_SYNC_TAG = "haos_staffsyncing_";

    /**
     * 人员任职记录的字段：任职关系id、人员、使用组织（行政组织业务id）、岗位、职位、用工关系类型
     */
    private static final String ORG_PERSON_FIELDS = "id as orgperson, person, adminorg.boid as useorg, position, job, laborreltype";

    /**
     * 同步到人员占编信息的字段（另有 orgperson）
     */
    private static final String[] PERSON_STAFF_FIELDS = {"person", "useorg", "position", "job", "laborreltype", "bsed"};

    /**
     * Employment records are read from hrpi_empposorgrel, one record per person goes to
     * haos_personstaffinfo and one row per employment to haos_orgpersonstaffinfo.
     */
    private final HRBaseServiceHelper empPosOrgRelHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
    private final HRBaseServiceHelper personStaffInfoHelper = new HRBaseServiceHelper("haos_personstaffinfo");
    private final HRBaseServiceHelper orgPersonStaffInfoHelper = new HRBaseServiceHelper("haos_orgpersonstaffinfo");

    @Override
    public List<Long> queryUseOrgIdListByOrgId(Long orgId) {
        // Enabled staffs of the organization give the staff ids whose use-organization details
        // supply the distinct organization ids.
        List<Long> staffIds = Arrays.stream(StaffRepository.getInstance().queryEnableDynsByOrgId(orgId))
                .map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        return UseOrgDetailRepository.getInstance().queryUseOrgIdList(staffIds);
    }

    @Override
    public PageHelperVO getOrgPerson(StaffSyncPersonInfoHelperBo helper, List<Long> useOrgIdList) {
        List<DynamicObject> orgPersons = queryOrgPerson(helper, new QFilter("adminorg.boid", QFilter.in, useOrgIdList));
        int pageSize = StaffSyncPersonInfoHelperBo.PAGE_SIZE;
        // Pages are 1-based and counted by ceiling division; with a page size of 20 and 45 records
        // there are 3 pages, and page 3 covers indexes 40 to 44.
        int pageCount = (orgPersons.size() + pageSize - 1) / pageSize;
        // from is capped at the list size, so a page past the end yields an empty sublist rather
        // than an exception.
        int from = Math.min((helper.getPage() - 1) * pageSize, orgPersons.size());
        // The helper advances only after from is computed from the current page, so the next call
        // reads the following page.
        helper.nextPage();
        return new PageHelperVO(orgPersons.subList(from, Math.min(from + pageSize, orgPersons.size())), pageCount);
    }

    @Override
    public List<DynamicObject> getPerson(StaffSyncPersonInfoHelperBo helper, List<Long> personIdList) {
        // 只取已启用编制的使用组织中的任职
        List<Long> staffIds = Arrays.stream(StaffRepository.getInstance().queryEnableDyns())
                .map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        // Use organizations come from every enabled staff, not one organization, and the person
        // filter is narrowed to them; no paging is applied.
        List<Long> useOrgIds = UseOrgDetailRepository.getInstance().queryUseOrgIdList(staffIds);
        QFilter filter = new QFilter("person", QFilter.in, personIdList).and("adminorg.boid", QFilter.in, useOrgIds);
        return queryOrgPerson(helper, filter);
    }

    /**
     * 同步日期及之后有效的人员任职记录，按任职关系id排序
     */
    private List<DynamicObject> queryOrgPerson(StaffSyncPersonInfoHelperBo helper, QFilter filter) {
        // Only employments ending on or after the sync start date are read.
        filter.and("enddate", ">=", helper.getStartDate());
        DynamicObject[] orgPersons = empPosOrgRelHelper.queryOriginalArray(ORG_PERSON_FIELDS, filter.toArray(), "id");
        // 查询结果只有所选字段，另建带同步日期的组织人员占编信息
        return Arrays.stream(orgPersons).map(dyn -> {
            DynamicObject orgPerson = orgPersonStaffInfoHelper.generateEmptyDynamicObject();
            // Each selected column, under its alias such as orgperson or useorg, is copied by name
            // into the new object, so the aliases must match haos_orgpersonstaffinfo field names.
            dyn.getDataEntityType().getProperties().forEach(prop -> orgPerson.set(prop.getName(), dyn.get(prop)));
            // bsed is the sync start date, not a date from the employment record.
            orgPerson.set("bsed", helper.getStartDate());
            return orgPerson;
        }).collect(Collectors.toList());
    }

    @Override
    public List<Long> saveToPersonStaffInfo(DynamicObject[] personDynArr) {
        // With no input nothing is queried, deleted or saved.
        if (personDynArr.length == 0) {
            return Collections.emptyList();
        }
        // 每个人员一条人员占编信息
        List<Long> personIds = Arrays.stream(personDynArr).map(dyn -> dyn.getLong("person")).distinct()
                .collect(Collectors.toList());
        // Existing person staff information is keyed by person; if a person has several, the first
        // returned is used.
        Map<Long, DynamicObject> personStaffInfoMap = Arrays.stream(personStaffInfoHelper.query("id, person",
                        new QFilter("person", QFilter.in, personIds).toArray()))
                .collect(Collectors.toMap(dyn -> dyn.getLong("person"), dyn -> dyn, (a, b) -> a));
        List<DynamicObject> newPersonStaffInfos = Lists.newArrayList();
        personIds.stream().filter(personId -> !personStaffInfoMap.containsKey(personId)).forEach(personId -> {
            DynamicObject personStaffInfo = personStaffInfoHelper.generateEmptyDynamicObject();
            personStaffInfo.set("person", personId);
            newPersonStaffInfos.add(personStaffInfo);
            // New objects go into the map too, so every person in the input resolves to a record
            // below.
            personStaffInfoMap.put(personId, personStaffInfo);
        });
        personStaffInfoHelper.save(newPersonStaffInfos.toArray(new DynamicObject[0]));
        // 每条任职一条组织人员占编信息，替换原有的
        List<Long> orgPersonIds = Arrays.stream(personDynArr).map(dyn -> dyn.getLong("orgperson"))
                .collect(Collectors.toList());
        // Rows of these employment relations are deleted before the new rows are saved, so a rerun
        // replaces them rather than adding duplicates.
        orgPersonStaffInfoHelper.deleteByFilter(new QFilter("orgperson", QFilter.in, orgPersonIds).toArray());
        DynamicObject[] orgPersonStaffInfos = Arrays.stream(personDynArr).map(personDyn -> {
            DynamicObject orgPersonStaffInfo = orgPersonStaffInfoHelper.generateEmptyDynamicObject();
            orgPersonStaffInfo.set("personstaffinfo", personStaffInfoMap.get(personDyn.getLong("person")).getLong("id"));
            orgPersonStaffInfo.set("orgperson", personDyn.getLong("orgperson"));
            Arrays.stream(PERSON_STAFF_FIELDS).forEach(field -> orgPersonStaffInfo.set(field, personDyn.get(field)));
            return orgPersonStaffInfo;
        }).toArray(DynamicObject[]::new);
        orgPersonStaffInfoHelper.save(orgPersonStaffInfos);
        // Employment relation ids are returned in input order, duplicates included.
        return orgPersonIds;
    }

    @Override
    public void cacheSyncIngTag(Long orgId, boolean syncIng) {
        cacheTag(ORG_SYNC_TAG + orgId, syncIng);
    }

    @Override
    public void cacheStaffSyncIngTag(Long personId, boolean syncIng) {
        cacheTag(STAFF_SYNC_TAG + personId, syncIng);
    }

    @Override
    public boolean isOrgSyncIng(Long orgId) {
        return CACHE.get(ORG_SYNC_TAG + orgId) != null;
    }

    @Override
    public boolean isStaffSyncIng(Long personId) {
        return CACHE.get(STAFF_SYNC_TAG + personId) != null;
    }

    @Override
    public Map<String, Object> getSystemParameterRule(Long orgId) {
        return SystemParamServiceHelper.loadAppParameterFromCache(orgId);
    }

    private void cacheTag(String key, boolean syncIng) {
        // true stores the key and false removes it, which is all the status checks look at.
        if (syncIng) {
            CACHE.put(key, "1");
        } else {
            CACHE.remove(key);
        }
    }

    @Override
    public void dispatchSyncSpecialRuleStaffTask(Long orgId, String paramId, CloseCallBack cb, IFormView vi, Date abSyncDt) {
        batchDispatchSyncSpecialRuleStaffTask(Collections.singletonList(orgId), paramId, cb, vi, abSyncDt);
    }

    @Override
    public void batchDispatchSyncSpecialRuleStaffTask(List<Long> orgId, String paramId, CloseCallBack cb, IFormView vi, Date abSyncDt) {
        // Flags are set before dispatch, so status checks already report the sync while the task
        // is queued.
        orgId.forEach(id -> cacheSyncIngTag(id, true));
        dispatchTask("orgId", orgId, paramId, cb, vi, abSyncDt);
    }

    @Override
    public void batchDispatchSyncSpecialRuleStaffTaskStaffScope(List<Long> orgId, String paramId, CloseCallBack cb, IFormView vi, Date abSyncDt) {
        // These ids are flagged under the staff prefix and sent to the task as staffIdList.
        orgId.forEach(id -> cacheStaffSyncIngTag(id, true));
        dispatchTask("staffIdList", orgId, paramId, cb, vi, abSyncDt);
    }

    /**
     * 调度同步占编信息任务
     *
     * @param scopeKey 范围参数名：orgId 人事组织，staffIdList 编制
     * @param idList   范围内的id
     */
    private void dispatchTask(String scopeKey, List<Long> idList, String paramId, CloseCallBack cb, IFormView vi, Date abSyncDt) {
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(4);
        // 任务会改写列表中的元素，传可变的副本
        params.put(scopeKey, Lists.newArrayList(idList));
        // The date travels as a yyyy-MM-dd string, so its time of day is dropped.
        params.put("startDate", new SimpleDateFormat("yyyy-MM-dd").format(abSyncDt));
        if (!HRStringUtils.isEmpty(paramId)) {
            // sourceType "1" is added only when paramId is not empty; otherwise the key is absent.
            params.put("sourceType", "1");
        }
        // A fresh long id generated for sch_job becomes the job number, passed as a string.
        params.put("jobNumber", String.valueOf(ORM.create().genLongIds("sch_job", 1)[0]));
        JobForm.dispatch(new JobInfo(SyncSpecialRuleStaffTask.class.getName(), params), cb, vi);
    }
}
