package kd.bos.threads;

/**
 * 苍穹平台线程池的替身：每个任务在一条新的守护线程中运行一次。
 */
public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
