/*
 * A DefaultThreadPool subtype that differs only by passing NET_THREAD_POOL as its name.
 */
package cn.jalvovio.core.lib.threadpool.entity;

/**
 * 网络请求线程池
 * 名字须经构造函数传入：父类在构造时即按名字建池。
 */
public class NetThreadPool extends DefaultThreadPool {

    public static final String THREAD_POOL_NAME = "NET_THREAD_POOL";

    public NetThreadPool() {
        super(THREAD_POOL_NAME);
    }
}
