package com.dradanex.boot.spi.common;

import java.util.List;

/**
 * SPI服务基础接口.
 *
 */
public interface BaseSpiService<T> {
    /**
     * 获取所有实例列表.
     *
     * @return 实例列表
     */
    List<T> instancesAll();
}
