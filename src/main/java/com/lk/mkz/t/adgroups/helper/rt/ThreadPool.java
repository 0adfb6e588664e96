/*
 * One shared cached pool for background work. It creates threads as needed and reuses idle ones.
 */
package com.lk.mkz.t.adgroups.helper.rt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool
{
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable)
    {
        EXECUTOR.execute(runnable);
    }
}
