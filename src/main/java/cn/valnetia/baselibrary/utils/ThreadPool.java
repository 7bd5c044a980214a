/*
 * Lazily creates one process-wide holder around a cached thread pool and runs each submitted
 * Runnable on it.
 */
package cn.valnetia.baselibrary.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池
 */
public final class ThreadPool {
    /**
     * The volatile field and the second null check inside the lock mean racing callers of
     * getInstance get the same single instance.
     */
    private static volatile ThreadPool instance;
    /**
     * A cached pool starts threads on demand and reuses idle ones, with no fixed cap on concurrent
     * tasks.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPool() {
    }

    public static ThreadPool getInstance() {
        if (instance == null) {
            synchronized (ThreadPool.class) {
                if (instance == null) {
                    instance = new ThreadPool();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
