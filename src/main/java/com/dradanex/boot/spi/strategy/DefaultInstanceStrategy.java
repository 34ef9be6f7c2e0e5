package com.dradanex.boot.spi.strategy;

import com.dradanex.boot.spi.common.InstanceStrategy;

import java.util.Collections;
import java.util.List;

/**
 * 默认策略：不做选择，调用首选实例
 */
public class DefaultInstanceStrategy implements InstanceStrategy {

    @Override
    public <T> List<T> choose(List<InstanceWrapper<T>> instances) {
        return Collections.emptyList();
    }
}
