package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 苍穹平台调度作业的替身：任务类与参数；调度后记下关闭回调、任务实例与异常，供宿主读取。
 */
public class JobInfo {

    private final String taskClassname;
    private final Map<String, Object> params;
    CloseCallBack closeCallBack;
    AbstractTask task;
    Exception error;

    public JobInfo(String taskClassname, Map<String, Object> params) {
        this.taskClassname = taskClassname;
        this.params = params;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public AbstractTask getTask() {
        return task;
    }

    public Exception getError() {
        return error;
    }
}
