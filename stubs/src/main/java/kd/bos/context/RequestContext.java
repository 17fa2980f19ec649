/*
 * Each thread starts with user id 0; copyAndSet installs a copy on the current thread.
 */
package kd.bos.context;

/**
 * 苍穹平台请求上下文的替身：每个线程一个，带当前用户 id。
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(() -> new RequestContext(0L));

    private final long currUserId;

    public RequestContext(long currUserId) {
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext(context.currUserId);
        CURRENT.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
