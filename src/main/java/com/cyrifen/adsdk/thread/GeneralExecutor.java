package com.cyrifen.adsdk.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 后台任务执行器：任务在 delay 毫秒后于后台线程执行
 */
public class GeneralExecutor {

    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GeneralExecutor");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void execute(final Task task) {
        executor.schedule(new Runnable() {
            public void run() {
                try {
                    task.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, task.delay, TimeUnit.MILLISECONDS);
    }

    public static abstract class Task {
        private final long delay;

        /**
         * @param id     任务标识（未使用）
         * @param delay  延迟毫秒数
         * @param serial 串行标识（未使用）
         */
        public Task(String id, long delay, String serial) {
            this.delay = delay;
        }

        public abstract void execute();
    }
}
