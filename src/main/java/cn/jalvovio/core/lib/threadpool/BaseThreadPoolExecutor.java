/*
 * ThreadPoolExecutor subclass that adds no behaviour of its own. Each constructor passes its
 * arguments straight to the matching superclass constructor. The last one instead unpacks a
 * ThreadPoolParameters object into sizes, keep-alive time, unit, queue and rejection handler.
 */
package cn.jalvovio.core.lib.threadpool;

import cn.jalvovio.core.lib.threadpool.bean.ThreadPoolParameters;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BaseThreadPoolExecutor extends ThreadPoolExecutor {
    public BaseThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public BaseThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
    }

    public BaseThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    public BaseThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
    }

    /**
     * Uses the parameters' own UNIT and handler. The superclass throws IllegalArgumentException
     * for invalid sizes or a negative keep-alive, and NullPointerException if the queue or handler
     * is null, so the parameters object must supply both.
     */
    public BaseThreadPoolExecutor(ThreadPoolParameters parameters) {
        super(parameters.CORE_POOL_SIZE, parameters.MAXIMUM_POOL_SIZE, parameters.KEEP_ALIVE_TIME, parameters.UNIT, parameters.mBlockingQueue, parameters.handler);
    }
}
