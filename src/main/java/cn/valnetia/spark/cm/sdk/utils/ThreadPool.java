/*
 * Process-wide singleton around a fixed pool of three worker threads. Tasks submitted while three
 * are running wait in the executor's queue. The executor is private and nothing here shuts it
 * down.
 */
package cn.valnetia.spark.cm.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK 后台任务线程池
 */
public class ThreadPool {

    private static final ThreadPool INSTANCE = new ThreadPool();

    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    private ThreadPool() {
    }

    public static ThreadPool getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
