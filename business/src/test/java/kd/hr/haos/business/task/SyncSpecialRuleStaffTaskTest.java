/*
 * Tests SyncSpecialRuleStaffTask and the person-sync application over an in-memory store. Each
 * test saves staffs with use-org details, person position relations and a not-occupy rule, runs
 * the task or a dispatch, and checks the haos_orgusestaffdetail rows. Sync-in-progress flags are
 * set before a run and checked as cleared after awaitProgressThreads lets the task's background
 * progress threads end. A failed run must leave no detail change behind.
 */
package kd.hr.haos.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobForm;
import kd.bos.schedule.api.JobInfo;
import kd.hr.haos.business.application.impl.staff.SyncPersonStaffApplicationImpl;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 同步占编信息：任务、调度与按人员同步
 */
public class SyncSpecialRuleStaffTaskTest {

    private static final Long HR_ORG = 1L;
    /**
     * Detail entity holding the synced rows, each with a person, use org, staff type and start
     * date.
     */
    private static final String DETAIL = "haos_orgusestaffdetail";

    private final ISyncPersonStaffService service = new SyncPersonStaffServiceImpl();
    /**
     * date is both the sync start date and the start of every relation; end is an open end date.
     */
    private Date date;
    private Date end;
    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject orgC;
    private long staffId;

    @Before
    public void setUp() throws ParseException {
        MemoryStore.clear();
        date = HRDateTimeUtils.parseDate("2024-01-01");
        end = HRDateTimeUtils.parseDate("2999-12-31");
        orgA = save("haos_adminorg", "boid", 101L);
        orgB = save("haos_adminorg", "boid", 102L);
        orgC = save("haos_adminorg", "boid", 103L);
        // The shared staff of HR org 1, enabled, covering orgA and orgB.
        staffId = staff(HR_ORG, "1", orgA, orgB);
        // 不占编规则：用工关系类型 9
        save("hrcs_rule", "scene", "haos_staffnotoccupy", "field", "laborreltype", "compare", "=", "value", 9L);
    }

    @Test
    public void syncsOccupyingPersonsOfHrOrgPageByPage() throws Exception {
        // 1000 matches StaffSyncPersonInfoHelperBo.PAGE_SIZE, so with the three orgB relations the
        // data spans more than one page.
        for (long person = 1; person <= 1000; person++) {
            relation(person, orgA, 1L, end);
        }
        // Person 1001 occupies staff in orgB. Person 1002 has labor relation type 9 and falls
        // under the not-occupy rule. Person 1003's relation ended on 2023-12-31, before the start
        // date.
        relation(1001L, orgB, 1L, end);
        relation(1002L, orgB, 9L, end);
        relation(1003L, orgB, 1L, HRDateTimeUtils.parseDate("2023-12-31"));
        // Existing row for person 1003, expected to be gone after the sync.
        save(DETAIL, "useorg", 102L, "person", 1003L, "stafftype", "1", "bsed", date);
        // The task runs on a flagged org, and the flag must be off afterwards.
        service.cacheSyncIngTag(HR_ORG, true);

        SyncSpecialRuleStaffTask task = new SyncSpecialRuleStaffTask();
        task.execute(RequestContext.get(), params("orgId", HR_ORG));

        // 1000 rows for orgA plus one for person 1001; persons 1002 and 1003 have no row.
        assertEquals(1001, rows().size());
        List<DynamicObject> rowsB = query(DETAIL, "useorg", 102L);
        assertEquals(1, rowsB.size());
        DynamicObject row = rowsB.get(0);
        assertEquals(1001L, row.getLong("person"));
        // The row links to orgB's use-org detail and to person 1001's haos_personstaffinfo record,
        // and it starts on the sync date.
        assertEquals(useOrgDetailId(orgB), row.getLong("useorgdetail"));
        assertEquals("1", row.getString("stafftype"));
        assertEquals(date, row.getDate("bsed"));
        assertEquals(query("haos_personstaffinfo", "person", 1001L).get(0).getLong("id"), row.getLong("personstaffinfo"));
        assertEquals(Boolean.TRUE, task.getCustomData().get("success"));
        // The first progress feedback starts at 0.
        assertEquals("0 正在同步占编信息。", task.getProgressFeedbacks().get(0));
        // Waits so that the flag, cleared by the background threads, is read after they finish.
        awaitProgressThreads();
        assertFalse(service.isOrgSyncIng(HR_ORG));

        // System parameters saved for the HR org come back unchanged from getSystemParameterRule.
        Map<String, Object> params = Maps.newHashMap();
        params.put("staffcontrol", "1");
        save("bos_sysparameter", "org", HR_ORG, "params", params);
        assertEquals(params, service.getSystemParameterRule(HR_ORG));
    }

    @Test
    public void syncsUseOrgsOfStaff() throws Exception {
        // A second staff, under HR org 2, covering orgC.
        staff(2L, "1", orgC);
        relation(1L, orgA, 1L, end);
        relation(2L, orgC, 1L, end);
        // Only the first staff is flagged and synced.
        service.cacheStaffSyncIngTag(staffId, true);

        new SyncSpecialRuleStaffTask().execute(RequestContext.get(), params("staffIdList", staffId));

        List<DynamicObject> rows = rows();
        // Person 2 sits in orgC, which belongs to the other staff, so only person 1's row in orgA
        // (101) is written.
        assertEquals(1, rows.size());
        assertEquals(101L, rows.get(0).getLong("useorg"));
        awaitProgressThreads();
        assertFalse(service.isStaffSyncIng(staffId));
    }

    @Test
    public void syncsPersonAfterPositionChange() throws Exception {
        DynamicObject relation = relation(1L, orgA, 1L, end);
        // 不在编制中的组织不占编
        relation(1L, orgC, 1L, end);
        SyncPersonStaffApplicationImpl application = new SyncPersonStaffApplicationImpl();
        // The first sync, on the start date, places person 1 in orgA.
        application.doSyncByPersonId(Collections.singletonList(1L), date, false);
        assertEquals(101L, rows().get(0).getLong("useorg"));

        // Moves the same relation to orgB with a new position and saves it, so the person has no
        // orgA relation left.
        relation.set("adminorg", orgB);
        relation.set("position", 77L);
        save(relation);
        Date changeDate = HRDateTimeUtils.parseDate("2024-06-01");
        application.doSyncByPersonId(Collections.singletonList(1L), changeDate, false);

        List<DynamicObject> rows = rows();
        // The orgA row is replaced: one row remains, in orgB, starting on the change date.
        assertEquals(1, rows.size());
        assertEquals(102L, rows.get(0).getLong("useorg"));
        assertEquals(changeDate, rows.get(0).getDate("bsed"));
        // The org-person record of the relation holds the new position, 77.
        assertEquals(77L, query("haos_orgpersonstaffinfo", "orgperson", relation.getLong("id")).get(0).getLong("position"));
    }

    @Test
    public void orgWithoutStaffChangesNothing() {
        relation(1L, orgA, 1L, end);
        // A row that the run does not touch.
        save(DETAIL, "useorg", 101L, "person", 5L, "stafftype", "1", "bsed", date);

        // HR org 2 has no staff, so the existing row stays and person 1 is not synced.
        new SyncSpecialRuleStaffTask().execute(RequestContext.get(), params("orgId", 2L));

        List<DynamicObject> rows = rows();
        assertEquals(1, rows.size());
        assertEquals(5L, rows.get(0).getLong("person"));
    }

    @Test
    public void failureRollsBackAndNamesJob() throws Exception {
        // 临时编制（未启用）的使用组织没有已启用编制的使用组织明细
        long tempStaffId = staff(HR_ORG, "10", orgC);
        relation(1L, orgA, 1L, end);
        relation(2L, orgC, 1L, end);
        // Existing row for person 9 in orgC, expected to survive the failed run unchanged.
        DynamicObject old = save(DETAIL, "useorg", 103L, "person", 9L, "stafftype", "1", "bsed", date);
        service.cacheStaffSyncIngTag(staffId, true);
        service.cacheStaffSyncIngTag(tempStaffId, true);

        try {
            // Reaching the next line would mean no exception was thrown.
            new SyncSpecialRuleStaffTask().execute(RequestContext.get(), params("staffIdList", staffId, tempStaffId));
            fail();
        } catch (KDException e) {
            // The job number from the params ends the error message.
            assertTrue(e.getMessage().endsWith("作业编码：job-1"));
        }

        List<DynamicObject> rows = rows();
        assertEquals(1, rows.size());
        // Nothing from the failed run is kept: only the old row remains, with its id, and
        // haos_personstaffinfo is empty.
        assertEquals(old.getLong("id"), rows.get(0).getLong("id"));
        assertTrue(query("haos_personstaffinfo", "1", 1).isEmpty());
        awaitProgressThreads();
        assertFalse(service.isStaffSyncIng(staffId));
        // Both flags are cleared even though the run failed.
        assertFalse(service.isStaffSyncIng(tempStaffId));
    }

    @Test
    public void dispatchForStaffScopeReachesTask() {
        relation(1L, orgA, 1L, end);

        CloseCallBack closeCallBack = new CloseCallBack();
        // Dispatches a task for the staff scope from the given date. The job has already run when
        // the assertions look at it, as the detail row checked last shows.
        service.batchDispatchSyncSpecialRuleStaffTaskStaffScope(Collections.singletonList(staffId), "rule-1", closeCallBack, null, date);

        List<JobInfo> jobs = JobForm.getDispatchedJobs();
        // The job from this call is the last one dispatched.
        JobInfo job = jobs.get(jobs.size() - 1);
        assertEquals(SyncSpecialRuleStaffTask.class.getName(), job.getTaskClassname());
        assertSame(closeCallBack, job.getCloseCallBack());
        assertEquals(Collections.singletonList(staffId), job.getParams().get("staffIdList"));
        // The start date is passed as the text "2024-01-01".
        assertEquals("2024-01-01", job.getParams().get("startDate"));
        assertEquals("1", job.getParams().get("sourceType"));
        assertNull(job.getError());
        // This run's first progress message differs from the one the org run produces.
        assertTrue(job.getTask().getProgressFeedbacks().get(0).startsWith("0 不占编规则发生变化"));
        assertEquals(date, rows().get(0).getDate("bsed"));
    }

    /**
     * Saves a staff of the given HR org with the given enable value, plus one haos_useorgdetail
     * with datastatus "1" per org, and returns the staff id.
     */
    private long staff(Long org, String enable, DynamicObject... useOrgs) {
        long id = save("haos_staff", "org", org, "enable", enable).getLong("id");
        Arrays.stream(useOrgs).forEach(useOrg -> save("haos_useorgdetail", "staff", id, "useorg", useOrg, "datastatus", "1"));
        return id;
    }

    /**
     * Every relation starts on the sync start date, with position 10 and job 20. laborRelType and
     * endDate decide whether the person occupies staff.
     */
    private DynamicObject relation(Long person, DynamicObject adminOrg, Long laborRelType, Date endDate) {
        return save("hrpi_empposorgrel", "person", person, "adminorg", adminOrg, "position", 10L, "job", 20L,
                "laborreltype", laborRelType, "startdate", date, "enddate", endDate);
    }

    private long useOrgDetailId(DynamicObject useOrg) {
        return query("haos_useorgdetail", "useorg", useOrg.getLong("id")).get(0).getLong("id");
    }

    /**
     * The ids go in as a list under the given key, along with the start date text and the job
     * number "job-1" that failure messages end with.
     */
    private Map<String, Object> params(String key, Long... ids) {
        Map<String, Object> params = Maps.newHashMap();
        params.put(key, Lists.newArrayList(ids));
        params.put("startDate", "2024-01-01");
        params.put("jobNumber", "job-1");
        return params;
    }

    private static List<DynamicObject> rows() {
        // The filter "1" = 1 holds for every row, so this reads the whole entity.
        return query(DETAIL, "1", 1);
    }

    private static List<DynamicObject> query(String entityName, String field, Object value) {
        return Arrays.asList(new HRBaseServiceHelper(entityName).query("", new QFilter(field, "=", value).toArray()));
    }

    /**
     * keyValues alternate field name and value, so their count must be even.
     */
    private static DynamicObject save(String entityName, Object... keyValues) {
        DynamicObject record = new DynamicObject(entityName);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return save(record);
    }

    private static DynamicObject save(DynamicObject record) {
        // Returns the object handed back by the save, whose id later lookups read.
        return new HRBaseServiceHelper(record.getDataEntityType().getName()).save(new DynamicObject[]{record})[0];
    }

    /**
     * 等待任务的进度线程结束
     */
    private static void awaitProgressThreads() throws InterruptedException {
        // Joins each thread of that name for up to 5 seconds, so a thread still running after that
        // is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("task-BackGroundTaskSubcriber".equals(thread.getName())) {
                thread.join(5000);
            }
        }
    }
}
