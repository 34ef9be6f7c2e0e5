package com.dradanex.boot.provider;

/**
 * 主键ID生成器实现接口
 *
 */
public interface CloudtIdCreator extends IdCreatable<Long> {

    /**
     * 刷新 workAssigner
     */
    void refreshWorkerAssigner();

    /**
     * 关闭刷新线程
     */
    void destroy();
}
