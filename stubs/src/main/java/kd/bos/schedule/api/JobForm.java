package kd.bos.schedule.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 苍穹平台调度的替身：像平台调度那样创建作业的任务类并以其参数执行（此处在调用线程中执行完毕），
 * 任务抛出的异常记入作业（平台记入异常日志）；关闭回调随作业传递（视图只在平台界面上用到）。调度过的作业留给宿主读取。
 */
public final class JobForm {

    private static final List<JobInfo> DISPATCHED_JOBS = Collections.synchronizedList(new ArrayList<>());

    private JobForm() {
    }

    public static void dispatch(JobInfo jobInfo, CloseCallBack closeCallBack, IFormView view) {
        jobInfo.closeCallBack = closeCallBack;
        DISPATCHED_JOBS.add(jobInfo);
        try {
            jobInfo.task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            jobInfo.task.execute(RequestContext.get(), jobInfo.getParams());
        } catch (Exception e) {
            jobInfo.error = e;
        }
    }

    public static List<JobInfo> getDispatchedJobs() {
        return DISPATCHED_JOBS;
    }
}
