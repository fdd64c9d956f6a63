/*
 * Runnable ordered by priority, default 100. compareTo returns -1 when this priority is higher, so
 * higher values sort first.
 */
package cn.jalvovio.core.lib.threadpool;

public abstract class BasePriorityTask implements Comparable<BasePriorityTask>, Runnable {
    protected int priority = 100;

    @Override
    public int compareTo(BasePriorityTask req) {
        int me = this.priority;
        int it = req.priority;
        return me < it ? 1 : me > it ? -1 : 0;
    }
}
