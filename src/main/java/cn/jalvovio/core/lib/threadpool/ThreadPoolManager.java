/*
 * Keeps process-wide registries of executors keyed by name: plain ThreadPoolExecutors,
 * ScheduledThreadPoolExecutors, and a cache of DefaultThreadPool entities. Plain pools are created
 * lazily the first time execute or getThreadPool sees a name, and later calls with that name reuse
 * the stored pool. Scheduled pools are never created implicitly: newScheduledThreadPool or
 * addScheduledThreadPool must run before schedule and its variants, which otherwise return null.
 * The shutdown methods stop a pool and drop its entry, so the next use of that name builds a new
 * one. Only execute holds the instance lock.
 */
package cn.jalvovio.core.lib.threadpool;

import android.text.TextUtils;

import cn.jalvovio.core.lib.threadpool.bean.ThreadPoolParameters;
import cn.jalvovio.core.lib.threadpool.entity.DefaultThreadPool;
import cn.jalvovio.core.lib.threadpool.entity.DownloadThreadPool;
import cn.jalvovio.core.lib.threadpool.entity.NetThreadPool;
import cn.jalvovio.core.lib.threadpool.entity.UploadThreadPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    /**
     * Single shared instance, set on the first getInstance call.
     */
    private static ThreadPoolManager threadPoolManager;
    /**
     * Read and filled only by getThreadPoolEntity; it is separate from the executor maps, and the
     * shutdown methods leave it untouched.
     */
    private HashMap<String, DefaultThreadPool> threadPoolHashMap = new HashMap<>();
    private HashMap<String, ThreadPoolExecutor> threadPoolMap = new HashMap<>();
    private HashMap<String, ScheduledThreadPoolExecutor> scheduledThreadPoolExecutorHashMap = new HashMap<>();

    private ThreadPoolManager() {

    }

    /**
     * Creates the instance on the first call and returns the same one afterwards; no lock is taken
     * here.
     */
    public static ThreadPoolManager getInstance() {
        if (null == threadPoolManager) {
            threadPoolManager = new ThreadPoolManager();
        }
        return threadPoolManager;
    }

    /**
     * 指定名称的线程池加入定时线程池管理
     *
     * @param name
     * @param scheduledThreadPoolExecutor
     * @return
     */
    public ThreadPoolExecutor addScheduledThreadPool(String name, ScheduledThreadPoolExecutor scheduledThreadPoolExecutor) {
        // An empty name or a null executor returns null and stores nothing.
        if (TextUtils.isEmpty(name) || scheduledThreadPoolExecutor == null) {
            return null;
        } else {
            // The first registration for a name wins: a later call with that name gets the stored
            // executor back, and the passed one is neither kept nor shut down.
            if (!hasScheduledThreadPool(name)) {
                scheduledThreadPoolExecutorHashMap.put(name, scheduledThreadPoolExecutor);
                return scheduledThreadPoolExecutor;
            } else {
                return scheduledThreadPoolExecutorHashMap.get(name);
            }
        }
    }

    /**
     * 指定名称的线程池加入线程池管理
     *
     * @param name
     * @param threadPoolExecutor
     * @return
     */
    public ThreadPoolExecutor addThreadPool(String name, ThreadPoolExecutor threadPoolExecutor) {
        if (TextUtils.isEmpty(name) || threadPoolExecutor == null) {
            return null;
        } else {
            // Same first-wins rule as the scheduled map; the result is the executor actually
            // registered under the name.
            if (!hasThreadPool(name)) {
                threadPoolMap.put(name, threadPoolExecutor);
                return threadPoolExecutor;
            } else {
                return threadPoolMap.get(name);

            }
        }
    }

    /**
     * 提交执行线程
     *
     * @param name
     * @param command
     * @return
     */
    public synchronized boolean execute(String name, Runnable command) {
        // An empty name returns false and the command is not submitted.
        if (!TextUtils.isEmpty(name)) {
            if (threadPoolMap.containsKey(name)) {
                // The pool's rejection handler decides what happens when it is saturated; under an
                // abort policy, RejectedExecutionException propagates out of this method.
                threadPoolMap.get(name).execute(command);
            } else {
                // Lazy creation here uses the parameters' UNIT and handler, whereas newThreadPool
                // uses seconds and picks a handler from POLICY. A name can therefore end up
                // configured differently depending on which method creates it first.
                BaseThreadPoolExecutor baseThreadPoolExecutor = new BaseThreadPoolExecutor(new ThreadPoolParameters(name));
                threadPoolMap.put(name, baseThreadPoolExecutor);
                baseThreadPoolExecutor.execute(command);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取指定名称的定时线程池
     *
     * @param name
     * @return
     */
    public ThreadPoolExecutor getScheduledThreadPool(String name) {
        // Lookup only; a missing name gives null rather than a new pool.
        if (TextUtils.isEmpty(name) || !hasScheduledThreadPool(name)) {
            return null;
        } else {
            return scheduledThreadPoolExecutorHashMap.get(name);
        }
    }

    /**
     * 获取指定名称的线程池
     *
     * @param name
     * @return
     */
    public ThreadPoolExecutor getThreadPool(String name) {
        if (TextUtils.isEmpty(name) || !hasThreadPool(name)) {
            // newThreadPool registers the new pool under parameters.name, but the lookup below
            // uses the requested name, so the result is null if those two differ.
            newThreadPool(new ThreadPoolParameters(name));
        }
        return threadPoolMap.get(name);
    }

    public DefaultThreadPool getThreadPoolEntity(String name) {
        DefaultThreadPool defaultThreadPool = null;
        // A cached non-null entity is returned as is; a stored null falls through and is replaced.
        if (threadPoolHashMap.containsKey(name) && threadPoolHashMap.get(name) != null) {
            defaultThreadPool = threadPoolHashMap.get(name);
        } else {
            // The four known names are checked in this order and each maps to its own subclass;
            // any other name gets a DefaultThreadPool built with that name.
            if (DefaultThreadPool.THREAD_POOL_NAME.equals(name)) {
                defaultThreadPool = new DefaultThreadPool();
            } else if (NetThreadPool.THREAD_POOL_NAME.equals(name)) {
                defaultThreadPool = new NetThreadPool();
            } else if (DownloadThreadPool.THREAD_POOL_NAME.equals(name)) {
                defaultThreadPool = new DownloadThreadPool();
            } else if (UploadThreadPool.THREAD_POOL_NAME.equals(name)) {
                defaultThreadPool = new UploadThreadPool();
            } else {
                defaultThreadPool = new DefaultThreadPool(name);
            }
            // Cached, so later calls with the same name return this same object; it is not put
            // into threadPoolMap.
            threadPoolHashMap.put(name, defaultThreadPool);
        }
        return defaultThreadPool;
    }

    /**
     * 判断是否存在对应名称的定时线程池
     *
     * @param name
     * @return
     */
    public boolean hasScheduledThreadPool(String name) {
        if (scheduledThreadPoolExecutorHashMap.containsKey(name)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否存在对应名称的线程池
     *
     * @param name
     * @return
     */
    public boolean hasThreadPool(String name) {
        if (threadPoolMap.containsKey(name)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 新建定时线程池
     *
     * @param name
     * @param corePoolSize
     * @return
     */
    public ScheduledThreadPoolExecutor newScheduledThreadPool(String name, int corePoolSize) {
        if (TextUtils.isEmpty(name)) {
            return null;
        } else {
            if (!hasScheduledThreadPool(name)) {
                // The cast relies on Executors.newScheduledThreadPool returning a
                // ScheduledThreadPoolExecutor; a negative corePoolSize throws
                // IllegalArgumentException.
                ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(corePoolSize);
                addScheduledThreadPool(name, scheduledThreadPoolExecutor);
                return scheduledThreadPoolExecutor;
            } else {
                // An existing pool is returned unchanged and corePoolSize is ignored.
                return scheduledThreadPoolExecutorHashMap.get(name);
            }
        }
    }

    /**
     * 新建线程池
     *
     * @param parameters
     * @return
     */
    public int newThreadPool(ThreadPoolParameters parameters) {
        // Result codes are -1 for null parameters, 0 when a pool with that name already exists
        // (left as is), and 1 when a new pool was created and stored.
        if (parameters == null) {
            return -1;
        }
        if (hasThreadPool(parameters.name)) {
            return 0;
        } else {
            // POLICY: 0 使用参数中的拒绝策略, 1 Abort, 2 CallerRuns, 3 Discard, 4 DiscardOldest, 其他为默认
            ThreadPoolExecutor baseTaskThreadPool = null;
            // Keep-alive is always read as seconds here and parameters.UNIT is not used. For
            // example, POLICY 2 makes a saturated pool run the task on the submitting thread, and
            // POLICY 3 drops the task silently.
            if (parameters.POLICY == 0) {
                baseTaskThreadPool = new ThreadPoolExecutor(parameters.CORE_POOL_SIZE, parameters.MAXIMUM_POOL_SIZE, parameters.KEEP_ALIVE_TIME, TimeUnit.SECONDS, parameters.mBlockingQueue, parameters.handler);
            } else if (parameters.POLICY == 1) {
                baseTaskThreadPool = new ThreadPoolExecutor(parameters.CORE_POOL_SIZE, parameters.MAXIMUM_POOL_SIZE, parameters.KEEP_ALIVE_TIME, TimeUnit.SECONDS, parameters.mBlockingQueue, new ThreadPoolExecutor.AbortPolicy());
            } else if (parameters.POLICY == 2) {
                baseTaskThreadPool = new ThreadPoolExecutor(parameters.CORE_POOL_SIZE, parameters.MAXIMUM_POOL_SIZE, parameters.KEEP_ALIVE_TIME, TimeUnit.SECONDS, parameters.mBlockingQueue, new ThreadPoolExecutor.CallerRunsPolicy());
            } else if (parameters.POLICY == 3) {
                baseTaskThreadPool = new ThreadPoolExecutor(parameters.CORE_POOL_SIZE, parameters.MAXIMUM_POOL_SIZE, parameters.KEEP_ALIVE_TIME, TimeUnit.SECONDS, parameters.mBlockingQueue, new ThreadPoolExecutor.DiscardPolicy());
            } else if (parameters.POLICY == 4) {
                baseTaskThreadPool = new ThreadPoolExecutor(parameters.CORE_POOL_SIZE, parameters.MAXIMUM_POOL_SIZE, parameters.KEEP_ALIVE_TIME, TimeUnit.SECONDS, parameters.mBlockingQueue, new ThreadPoolExecutor.DiscardOldestPolicy());
            } else {
                // Without a handler argument, ThreadPoolExecutor falls back to its default
                // AbortPolicy.
                baseTaskThreadPool = new ThreadPoolExecutor(parameters.CORE_POOL_SIZE, parameters.MAXIMUM_POOL_SIZE, parameters.KEEP_ALIVE_TIME, TimeUnit.SECONDS, parameters.mBlockingQueue);
            }
            addThreadPool(parameters.name, baseTaskThreadPool);
            return 1;
        }
    }

    /**
     * 指定名称的定时线程池提交任务，在给定的延迟时间delay后执行，给定的任务执行一次
     *
     * @param name
     * @param command
     * @param delay
     * @param unit
     * @return
     */
    public ScheduledFuture schedule(String name, Runnable command,
                                    long delay, TimeUnit unit) {
        // Returns null when no scheduled pool is registered under the name; otherwise the task
        // runs once after delay.
        if (TextUtils.isEmpty(name) || !scheduledThreadPoolExecutorHashMap.containsKey(name)) {
            return null;
        } else {
            return scheduledThreadPoolExecutorHashMap.get(name).schedule(command, delay, unit);

        }
    }

    /**
     * 指定名称的定时线程池提交任务，在给定的初始化延迟时间initialDelay后执行，
     * 并在此之后每隔一定的时间间隔period反复启动命令，直到调用shutdown()
     *
     * @param name
     * @param command
     * @param initialDelay
     * @param period
     * @param unit
     * @return
     */
    public ScheduledFuture scheduleAtFixedRate(String name, Runnable command,
                                               long initialDelay, long period, TimeUnit unit) {
        if (TextUtils.isEmpty(name) || !scheduledThreadPoolExecutorHashMap.containsKey(name)) {
            return null;
        } else {
            // Runs are spaced from start to start and never overlap. If one run throws, all later
            // runs are suppressed.
            return scheduledThreadPoolExecutorHashMap.get(name).scheduleAtFixedRate(command, initialDelay, period, unit);

        }
    }

    /**
     * 指定名称的定时线程池提交任务，在给定的初始化延迟时间initialDelay，和发现一个任务完成和启动下一个开始之间的延迟间期(delay)后执行
     *
     * @param name
     * @param command
     * @param initialDelay
     * @param delay
     * @return
     */
    public ScheduledFuture scheduleWithFixedDelay(String name, Runnable command,
                                                  long initialDelay, long delay, TimeUnit unit) {
        if (TextUtils.isEmpty(name) || !scheduledThreadPoolExecutorHashMap.containsKey(name)) {
            return null;
        } else {
            // Here the delay is counted from the end of one run to the start of the next.
            return scheduledThreadPoolExecutorHashMap.get(name).scheduleWithFixedDelay(command, initialDelay, delay, unit);

        }

    }

    /**
     * 关闭指定名称的线程池
     *
     * @param name
     */
    public void shutdown(String name) {
        // Queued and running tasks still finish but new ones are refused. Removing the entry means
        // the next execute or getThreadPool with this name builds a fresh pool.
        if (!TextUtils.isEmpty(name) && threadPoolMap.containsKey(name)) {
            threadPoolMap.get(name).shutdown();
            threadPoolMap.remove(name);
        }
    }

    /**
     * 关闭所有线程池
     */
    public void shutdownAll() {
        // Removal goes through the iterator, so the map can be emptied while it is walked without
        // a ConcurrentModificationException.
        Iterator<String> iterator = threadPoolMap.keySet().iterator();
        String name = "";
        while (iterator.hasNext()) {
            name = iterator.next();
            threadPoolMap.get(name).shutdown();
            iterator.remove();
        }
        // Scheduled pools get the same treatment.
        iterator = scheduledThreadPoolExecutorHashMap.keySet().iterator();
        while (iterator.hasNext()) {
            name = iterator.next();
            scheduledThreadPoolExecutorHashMap.get(name).shutdown();
            iterator.remove();
        }
    }

    /**
     * 停止指定名称的线程池正在执行的任务
     *
     * @param name
     */
    public void shutdownNow(String name) {

        if (!TextUtils.isEmpty(name) && threadPoolMap.containsKey(name)) {
            // shutdownNow interrupts running tasks and returns the queued ones, which are
            // discarded here.
            threadPoolMap.get(name).shutdownNow();
            threadPoolMap.remove(name);
        }
    }

    /**
     * 停止指定名称的定时线程池正在执行的任务
     *
     * @param name
     */
    public void shutdownNowScheduledThreadPool(String name) {
        if (!TextUtils.isEmpty(name) && scheduledThreadPoolExecutorHashMap.containsKey(name)) {
            // Pending delayed and periodic tasks are dropped along with the list that shutdownNow
            // returns.
            scheduledThreadPoolExecutorHashMap.get(name).shutdownNow();
            scheduledThreadPoolExecutorHashMap.remove(name);
        }
    }

    /**
     * 关闭指定名称的定时线程池
     *
     * @param name
     */
    public void shutdownScheduledThreadPool(String name) {
        if (!TextUtils.isEmpty(name) && scheduledThreadPoolExecutorHashMap.containsKey(name)) {
            // With default ScheduledThreadPoolExecutor settings, delayed tasks still run after
            // shutdown but periodic ones stop.
            scheduledThreadPoolExecutorHashMap.get(name).shutdown();
            scheduledThreadPoolExecutorHashMap.remove(name);
        }
    }
}
