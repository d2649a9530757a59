/*
 * Runs submitted Runnables on one shared cached thread pool, which creates threads as needed and
 * reuses idle ones.
 */
package com.yy.base.taskexecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YYTaskExecutor {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
