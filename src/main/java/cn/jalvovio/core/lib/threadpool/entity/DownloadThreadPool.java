/*
 * A DefaultThreadPool subtype that differs only by passing DOWNLOAD_THREAD_POOL as its name.
 */
package cn.jalvovio.core.lib.threadpool.entity;

/**
 * 下载线程池
 * 名字须经构造函数传入：父类在构造时即按名字建池。
 */
public class DownloadThreadPool extends DefaultThreadPool {

    public static final String THREAD_POOL_NAME = "DOWNLOAD_THREAD_POOL";

    public DownloadThreadPool() {
        super(THREAD_POOL_NAME);
    }
}
