package cn.jalvovio.core.lib.threadpool.bean;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

/**
 * 线程池参数bean
 *
 */

public class ThreadPoolParameters {
    /**
     * 核心线程数
     */
    public int CORE_POOL_SIZE = 4;
    /**
     * 最大线程数
     */
    public int MAXIMUM_POOL_SIZE = 6;
    /**
     * 缓存队列大小
     */
    public int WORK_SIZE = 10;
    /**
     * 缓存队列
     */
    public BlockingQueue<Runnable> mBlockingQueue = new PriorityBlockingQueue<>();
    /**
     * 线程池名字
     */
    public String name;
    /**
     * 拒绝策略处理器
     *
     * ThreadPoolExecutor.AbortPolicy
     * ThreadPoolExecutor.DiscardPolicy
     * ThreadPoolExecutor.DiscardOldestPolicy
     * ThreadPoolExecutor.CallerRunsPolicy
     * 或自定义
     *
     */
    public RejectedExecutionHandler handler;
    /**
     * 线程池已满时的策略编号
     */
    public int POLICY = 2;
    /**
     * 存活时间
     */
    public int KEEP_ALIVE_TIME = 60;
    /**
     * 时间单元
     */
    public TimeUnit UNIT = TimeUnit.SECONDS;

    /**
     * @param name 线程池名字
     */
    public ThreadPoolParameters(String name){
        // Only the name is set here. All other fields keep their defaults, including the unbounded
        // PriorityBlockingQueue, so WORK_SIZE does not limit the queue. Tasks put in a
        // PriorityBlockingQueue without a comparator must be Comparable.
        this.name = name;
    }

    /**
     * @Description 使用默认缓存队列
     * @param name              名字
     * @param KEEP_ALIVE_TIME   存活时间
     * @param CORE_POOL_SIZE    核心线程数
     * @param POLICY            当线程已满时候的策略
     */
    public ThreadPoolParameters(String name, int KEEP_ALIVE_TIME, int CORE_POOL_SIZE, int POLICY){
        // The argument order here is keep-alive time before core size, unlike the six-argument
        // forms. MAXIMUM_POOL_SIZE stays 6 and the queue stays the unbounded default.
        this.name = name;
        this.KEEP_ALIVE_TIME = KEEP_ALIVE_TIME;
        this.CORE_POOL_SIZE = CORE_POOL_SIZE;
        this.POLICY = POLICY;
    }

    /**
     * @Description 使用默认参数的时候来自定义线程池
     * @param name                  名字
     * @param CORE_POOL_SIZE        核心线程数
     * @param MAXIMUM_POOL_SIZE     最大线程数
     * @param KEEP_ALIVE_TIME       存活时间
     * @param WORK_SIZE             缓存队列大小
     * @param POLICY                当线程已满时候的策略
     */
    public ThreadPoolParameters(String name, int CORE_POOL_SIZE, int MAXIMUM_POOL_SIZE, int KEEP_ALIVE_TIME, int WORK_SIZE, int POLICY){
        this.name = name;
        this.CORE_POOL_SIZE = CORE_POOL_SIZE;
        this.MAXIMUM_POOL_SIZE = MAXIMUM_POOL_SIZE;
        this.KEEP_ALIVE_TIME = KEEP_ALIVE_TIME;
        this.WORK_SIZE = WORK_SIZE;
        // The queue is bounded to WORK_SIZE. ArrayBlockingQueue rejects a capacity below 1, so
        // WORK_SIZE must be at least 1.
        this.mBlockingQueue = new ArrayBlockingQueue<>(WORK_SIZE);

        this.POLICY = POLICY;
    }

    /**
     * @Description 使用默认参数的时候来自定义线程池
     * @param name                  名字
     * @param CORE_POOL_SIZE        核心线程数
     * @param MAXIMUM_POOL_SIZE     最大线程数
     * @param KEEP_ALIVE_TIME       存活时间
     * @param WORK_SIZE             缓存队列大小
     * @param handler               自定义拒绝策略
     */
    public ThreadPoolParameters(String name, int CORE_POOL_SIZE, int MAXIMUM_POOL_SIZE, int KEEP_ALIVE_TIME, int WORK_SIZE, RejectedExecutionHandler handler){
        this.name = name;
        this.CORE_POOL_SIZE = CORE_POOL_SIZE;
        this.MAXIMUM_POOL_SIZE = MAXIMUM_POOL_SIZE;
        this.KEEP_ALIVE_TIME = KEEP_ALIVE_TIME;
        this.WORK_SIZE = WORK_SIZE;
        this.mBlockingQueue = new ArrayBlockingQueue<>(WORK_SIZE);

        // Whenever a handler is supplied, POLICY is always set to 0.
        this.POLICY = 0;
        this.handler = handler;
    }

    /**
     * @Description 使用默认参数的时候来自定义线程池
     * @param name                  名字
     * @param KEEP_ALIVE_TIME       存活时间
     * @param CORE_POOL_SIZE        核心线程数
     * @param handler               自定义拒绝策略
     */
    public ThreadPoolParameters(String name, int KEEP_ALIVE_TIME, int CORE_POOL_SIZE, RejectedExecutionHandler handler){
        // The argument order is the same as the four-argument policy form. The maximum size and
        // the queue keep their defaults.
        this.name = name;
        this.KEEP_ALIVE_TIME = KEEP_ALIVE_TIME;
        this.CORE_POOL_SIZE = CORE_POOL_SIZE;
        this.POLICY = 0;
        this.handler = handler;
    }

}
