package cn.jalvovio.core.lib.threadpool.entity;

import cn.jalvovio.core.lib.threadpool.BasePriorityTask;
import cn.jalvovio.core.lib.threadpool.ThreadPoolManager;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 任务线程池
 * 使用说明: 继承此类即可,保持单例运行,不要无意义的多次实例化
 *
 */

public class DefaultScheduledThreadPool {

    protected String THREAD_POOL_NAME = "DEFAULT_SCHEDULED_THREAD_POOL";
    protected int THREAD_POOL_CORE_THREAD = 4;
    protected ThreadPoolManager threadPoolManager;
    /**
     * 任务线程池
     */
    protected DefaultScheduledThreadPool(){
        threadPoolManager = ThreadPoolManager.getInstance();
        // This runs inside the constructor, before any subclass field initializers. A subclass
        // that sets THREAD_POOL_NAME or THREAD_POOL_CORE_THREAD in its own initializer does not
        // change the pool created here.
        newThreadPool();
    }



    protected boolean newThreadPool(){
        boolean isReady = true;
        // A pool is created only when none with this name exists. An existing pool with this name
        // is reused as it is, and THREAD_POOL_CORE_THREAD is then not applied.
        if(!threadPoolManager.hasScheduledThreadPool(THREAD_POOL_NAME)){
            threadPoolManager.newScheduledThreadPool(THREAD_POOL_NAME,THREAD_POOL_CORE_THREAD);
            if(threadPoolManager == null)isReady = false;
        }
        return isReady;
    }

    /**
     * 提交需要延迟执行的任务
     *
     * @param command 任务
     * @param delay 延迟时长
     * @param unit 时间单位
     * @return 任务执行的计划
     */
    public ScheduledFuture schedule(BasePriorityTask command,
                               long delay, TimeUnit unit){
        // All instances with the same THREAD_POOL_NAME submit to one shared pool.
        return threadPoolManager.schedule(THREAD_POOL_NAME,command,delay,unit);
    }

    /**
     * 提交需要重复执行的任务
     *
     * @param command 任务
     * @param initialDelay 第一次延迟一定时间后开始执行
     * @param period 执行周期
     * @param unit 时间单位
     * @return 任务执行的计划
     */
    public ScheduledFuture scheduleAtFixedRate(BasePriorityTask command,
                                          long initialDelay,
                                          long period,
                                          TimeUnit unit){
        return threadPoolManager.scheduleAtFixedRate(THREAD_POOL_NAME,command,initialDelay,period,unit);
    }

    /**
     * 提交需要重复执行的任务
     * @param command 任务
     * @param initialDelay 第一次延迟一定时间后开始执行
     * @param delay 以指定的延迟在前一项调用终止和下一项调用开始之间重复执行
     * @param unit 时间单位
     * @return 任务执行的计划
     */
    public ScheduledFuture scheduleWithFixedDelay(BasePriorityTask command,
                                             long initialDelay,
                                             long delay,
                                             TimeUnit unit ){
        return threadPoolManager.scheduleWithFixedDelay(THREAD_POOL_NAME,command,initialDelay,delay,unit);
    }

}
