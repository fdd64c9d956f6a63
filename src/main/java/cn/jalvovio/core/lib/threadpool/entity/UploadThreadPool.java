/*
 * A DefaultThreadPool subtype that differs only by passing UPLOAD_THREAD_POOL as its name.
 */
package cn.jalvovio.core.lib.threadpool.entity;

/**
 * 上传线程池
 * 名字须经构造函数传入：父类在构造时即按名字建池。
 */
public class UploadThreadPool extends DefaultThreadPool {

    public static final String THREAD_POOL_NAME = "UPLOAD_THREAD_POOL";

    public UploadThreadPool() {
        super(THREAD_POOL_NAME);
    }
}
