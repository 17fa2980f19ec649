package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * 苍穹平台调度任务基类的替身：任务反馈的进度与自定义数据留给宿主读取。
 */
public abstract class AbstractTask {

    private final List<String> progressFeedbacks = Collections.synchronizedList(new ArrayList<>());
    private volatile Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /**
     * The custom map is ignored here; the platform sends it along with the progress.
     */
    public void feedbackProgress(int progress, String desc, Map<String, Object> custom) {
        progressFeedbacks.add(progress + " " + desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData = data;
    }

    /**
     * 反馈过的进度，每条为“进度 描述”
     */
    public List<String> getProgressFeedbacks() {
        return progressFeedbacks;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
