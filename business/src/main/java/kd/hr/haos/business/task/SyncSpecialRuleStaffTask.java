/*
 * Scheduled task that resynchronises staffing occupancy for the org ids and staff ids passed in
 * the job parameters, starting from an optional start date. execute parses the parameters, opens a
 * new transaction and runs the sync for every org and then every staff id. Meanwhile a background
 * runnable reports progress each second and keeps the "sync in progress" cache tags set. The
 * volatile stop flag and the two id lists are the state shared between the two threads. On any
 * failure the transaction is rolled back and a KDException carrying the job number is thrown;
 * otherwise a success flag is fed back.
 */
package kd.hr.haos.business.task;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.application.impl.staff.SyncPersonStaffApplicationImpl;
import kd.hr.haos.business.application.staff.ISyncPersonStaffApplication;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description 员工占编信息任务
 */
public class SyncSpecialRuleStaffTask extends AbstractTask {
    private final static Log logger = LogFactory.getLog(SyncSpecialRuleStaffTask.class);

    /**
     * The application runs the syncs and reports progress; the service below only sets and clears
     * cache tags.
     */
    private ISyncPersonStaffApplication iSyncPersonStaffApplication = new SyncPersonStaffApplicationImpl();
    private ISyncPersonStaffService syncPersonStaffService = new SyncPersonStaffServiceImpl();

    /**
     * Replaced by lists from the job map and read by the background runnable, so they must be
     * filled before it starts.
     */
    private List<Long> orgIdList = new ArrayList<>();
    private List<Long> staffIdList = new ArrayList<>();

    /**
     * Volatile because the background thread polls it to know when to exit.
     */
    private volatile boolean stop;
    // 任务是否异常
    private boolean exception;

    // 来源类型 1 不占编规则发生变化
    private String sourceType;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("start_syncspeicialrulestaff_task, map {}", map);
        // A null map ends the task with no progress or result reported.
        if (map == null) {
            return;
        }

        // 作业编码 jobNumber
        String jobNumber = map.getOrDefault("jobNumber", "").toString();

        Date startDate = null;

        try {
            // A parse failure is only logged, so the sync then runs with a null start date.
            startDate = HRDateTimeUtils.parseDate((String) map.get("startDate"));
        } catch (ParseException e) {
            logger.error("SyncSpecialRuleStaffTask errorinfo ", e);
        }
        Object orgIdListObj = map.get("orgId");

        if (orgIdListObj != null) {
            // The unchecked cast does not ensure the elements are Long, which is why they are
            // normalised below.
            orgIdList = (List<Long>) orgIdListObj;
        }

        Object staffIdListObj = map.get("staffIdList");
        if (staffIdListObj != null) {
            staffIdList = (List<Long>) staffIdListObj;
        }

        // 统一转换为Long类型
        for (int i = 0; i < orgIdList.size(); i++) {
            // Each element is printed and reparsed, e.g. Integer 5 becomes "5" and then 5L; a
            // non-numeric element throws here, before any sync begins.
            orgIdList.set(i, Long.parseLong(orgIdList.get(i) + ""));
        }
        for (int i = 0; i < staffIdList.size(); i++) {
            staffIdList.set(i, Long.parseLong(staffIdList.get(i) + ""));
        }
        // Only "1" selects the rule-change message; anything else, including a missing value, gets
        // the generic one.
        sourceType = map.getOrDefault("sourceType", "").toString();

        String desc;
        if (HRStringUtils.equals(sourceType, "1")) {
            desc = ResManager.loadKDString("不占编规则发生变化，正在同步占编信息",
                    "SyncSpecialRuleStaffTask_1", "hrmp-haos-business");
        } else {
            desc = ResManager.loadKDString("正在同步占编信息。",
                    "SyncSpecialRuleStaffTask_3", "hrmp-haos-business");
        }

        this.feedbackProgress(0, desc, null);

        // A new transaction wraps all the syncs so that a failure rolls back every one of them
        // together.
        TXHandle txHandle = TX.requiresNew();

        exception = false;

        long start = System.currentTimeMillis();
        try {
            // Captures the caller's context so the poller thread can copy it in.
            BackGroundTaskSubcriber subcriber = new BackGroundTaskSubcriber(RequestContext.get());

            ThreadPools.executeOnce("task-BackGroundTaskSubcriber", subcriber);
            Date finalStartDate = startDate;
            // Orgs are synced before staff, and each tag is cleared as soon as its sync finishes.
            orgIdList.forEach(orgId -> {
                iSyncPersonStaffApplication.doSyncBuAllPerson(orgId, finalStartDate);
                syncPersonStaffService.cacheSyncIngTag(orgId, false);
            });
            staffIdList.forEach(staffId -> {
                iSyncPersonStaffApplication.doSyncStaffAllPerson(staffId, finalStartDate);
                syncPersonStaffService.cacheStaffSyncIngTag(staffId, false);
            });
        } catch (Exception e) {
            // The first exception abandons the remaining ids; the flag is checked only after the
            // finally block has run.
            exception = true;
            logger.error("iSyncPersonStaffApplication failed, orgId {}, staffId {}", orgIdList, staffIdList);
            logger.error("iSyncPersonStaffApplication Exception", e);
            txHandle.markRollback();
        } finally {
            // Setting stop first lets the poller leave its loop before the tags for every id are
            // cleared here.
            stop = true;
            orgIdList.forEach(orgId -> syncPersonStaffService.cacheSyncIngTag(orgId, false));
            staffIdList.forEach(staffId -> syncPersonStaffService.cacheStaffSyncIngTag(staffId, false));
            txHandle.close();
            long time = System.currentTimeMillis() - start;
            logger.info("iSyncPersonStaffApplication is end. cast {}", time);
        }
        // Raised after the transaction is closed, so the rollback has already taken effect.
        if (exception) {
            throw new KDException(new ErrorCode("kd.hr.haos.business.task.SyncSpecialRuleStaffTask",
                    String.format(ResManager.loadKDString("[批量同步]-员工占编信息任务异常。查看任务异常及重新执行路径：【系统服务云-系统管理-调度管理-异常日志】，作业编码：%s",
                            "SyncSpecialRuleStaffTask_0", "hrmp-haos-business"), jobNumber)));
        }

        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        // Reached only when every sync completed without an exception.
        result.put("success", true);
        feedbackCustomdata(result);
    }

    /**
     * 后台处理订阅者
     */
    class BackGroundTaskSubcriber implements Runnable {
        RequestContext rc;

        //构造函数
        BackGroundTaskSubcriber(RequestContext rc) {
            this.rc = rc;
        }

        //必须重写的run方法
        public void run() {
            // Copies the captured context onto this pool thread before any service call.
            RequestContext.copyAndSet(this.rc);

            // i counts one-second rounds, so halfHour is 1800 rounds.
            int i = 1;
            // 每秒一轮，半小时的轮数
            long halfHour = 30 * 60L;
            while (true) {
                // Checked at the top of each round, so the loop ends within about a second of
                // execute finishing.
                if (stop) {
                    orgIdList.forEach(orgId -> syncPersonStaffService.cacheSyncIngTag(orgId, false));
                    staffIdList.forEach(staffId -> syncPersonStaffService.cacheStaffSyncIngTag(staffId, false));
                    break;
                }
                // Reported as progress out of 100.
                int progress = iSyncPersonStaffApplication.getProgress();
                String desc;
                if (HRStringUtils.equals(sourceType, "1")) {
                    desc = String.format(Locale.ROOT, ResManager.loadKDString("不占编规则发生变化，正在同步占编信息，同步进度“%1$s”/“%2$s”。",
                            "SyncSpecialRuleStaffTask_2", "hrmp-haos-business"), progress, 100);
                } else {
                    desc = String.format(Locale.ROOT, ResManager.loadKDString("不占编规则发生变化，正在同步占编信息，同步进度“%1$s”/“%2$s”。",
                            "SyncSpecialRuleStaffTask_4", "hrmp-haos-business"), progress, 100);
                }

                feedbackProgress(progress, desc, null);
                // 首次及之后定期刷新同步中标记
                if (i == 1 || i % halfHour == 0L) {
                    // Tags are set on round 1 and then on rounds 1800, 3600 and so on, renewing
                    // them every half hour while the sync runs.
                    orgIdList.forEach(orgId -> syncPersonStaffService.cacheSyncIngTag(orgId, true));
                    staffIdList.forEach(staffId -> syncPersonStaffService.cacheStaffSyncIngTag(staffId, true));
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                    // An interrupt ends the loop at once; execute's finally block still clears the
                    // tags.
                    break;
                }
                i++;
            }
        }
    }
}
