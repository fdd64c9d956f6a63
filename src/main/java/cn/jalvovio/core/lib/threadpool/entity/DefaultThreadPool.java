/*
 * Holds the settings for one named pool, makes sure the shared ThreadPoolManager has a pool under
 * that name, and forwards tasks to it by name. The constructor stores the name, fetches the
 * manager, then calls newThreadPool. That call creates a pool only when the manager reports none
 * under the name, using a ThreadPoolParameters bean copied from these fields. Because this runs
 * inside the constructor, the pool gets the field values that are set when this class's
 * constructor body runs.
 */
package cn.jalvovio.core.lib.threadpool.entity;

import cn.jalvovio.core.lib.threadpool.BasePriorityTask;
import cn.jalvovio.core.lib.threadpool.ThreadPoolManager;
import cn.jalvovio.core.lib.threadpool.bean.ThreadPoolParameters;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

/**
 * 异步任务线程池
 * 可通过自定义参数配置的线程池,将任务添加到队列中执行。
 */
public class DefaultThreadPool {

    /**
     * 线程池名字
     */
    public static final String THREAD_POOL_NAME = "DEFAULT_THREAD_POOL";

    /**
     * 核心线程数
     */
    protected int CORE_POOL_SIZE = 2;
    /**
     * 最大线程数
     */
    protected int MAXIMUM_POOL_SIZE = 4;
    /**
     * 缓存队列大小
     */
    protected int WORK_SIZE = 10;
    /**
     * 缓存队列
     */
    protected BlockingQueue<Runnable> mBlockingQueue = new PriorityBlockingQueue<>();
    /**
     * 拒绝策略处理器
     */
    protected RejectedExecutionHandler handler;
    /**
     * 线程池已满时的策略编号
     */
    protected int POLICY = 2;
    /**
     * 存活时间
     */
    protected int KEEP_ALIVE_TIME = 300;
    /**
     * 时间单元
     */
    protected TimeUnit UNIT = TimeUnit.SECONDS;
    /**
     * Key for every manager call. It is never changed after construction.
     */
    protected String threadPoolName;
    protected ThreadPoolManager threadPoolManager;

    /**
     * Every instance built this way passes the same name to the manager, so only the first one
     * creates a pool.
     */
    public DefaultThreadPool() {
        this(THREAD_POOL_NAME);
    }

    /**
     * @param threadPoolName 线程池名字
     */
    public DefaultThreadPool(String threadPoolName) {
        this.threadPoolName = threadPoolName;

        // The manager must be fetched first, because newThreadPool dereferences it. The ready flag
        // that newThreadPool returns is discarded.
        threadPoolManager = ThreadPoolManager.getInstance();
        newThreadPool();

    }

    /**
     * 执行
     *
     * @param command 优先级任务
     */
    public void execute(BasePriorityTask command) {
        threadPoolManager.execute(threadPoolName, command);
    }

    /**
     * 获取线程池参数信息Bean
     *
     * @return thread bean parameter
     */
    protected ThreadPoolParameters getThreadPoolParameters() {
        // The name-only constructor fills the bean with its own defaults, for example core size 4.
        // Each field is then overwritten here, so the core size becomes 2.
        ThreadPoolParameters threadPoolParameters = new ThreadPoolParameters(threadPoolName);

        threadPoolParameters.KEEP_ALIVE_TIME = this.KEEP_ALIVE_TIME;
        threadPoolParameters.MAXIMUM_POOL_SIZE = this.MAXIMUM_POOL_SIZE;
        threadPoolParameters.CORE_POOL_SIZE = this.CORE_POOL_SIZE;
        threadPoolParameters.WORK_SIZE = this.WORK_SIZE;
        threadPoolParameters.UNIT = this.UNIT;
        threadPoolParameters.handler = this.handler;
        threadPoolParameters.POLICY = this.POLICY;
        // The queue object itself is handed over, not a copy. It stays a PriorityBlockingQueue
        // that is not sized by WORK_SIZE.
        threadPoolParameters.mBlockingQueue = this.mBlockingQueue;

        return threadPoolParameters;
    }

    /**
     * 创建线程池
     *
     * @return is ready
     */
    protected boolean newThreadPool() {
        boolean isReady = true;
        // This also returns true when a pool with this name already exists, whatever settings that
        // pool has.
        if (!threadPoolManager.hasThreadPool(threadPoolName)) {
            // Any state other than 0 or 1, for example -1, gives false.
            int state = threadPoolManager.newThreadPool(getThreadPoolParameters());
            // 仅返回 0 或 1 时视为线程池可用
            if (!(state == 0 || state == 1)) {
                isReady = false;
            }
        }
        return isReady;
    }
}
