package com.dradanex.boot.threadpool.common;

/**
 * 上下文传递接口
 * <p>
 *
 * <pre>
 *  无侵入异步任务（线程池）包装器扩展接口。
 *  实现的类需提供以下三个功能：
 *    获取上下文; 设置上下文; 清除上下文;
 *  用于从(被)委派方传递该上下文环境到委派方。
 * </pre>
 */
public interface ContextTransfer<T> {

    /**
     * 获取异步任务的上下文
     *
     * @return 委派方上下文信息
     */
    T getContext();

    /**
     * 设置异步任务的上下文
     *
     * @param context 委派方上下文信息
     */
    void setContext(T context);

    /**
     * 清除异步任务的上下文
     */
    void clearContext();

}
