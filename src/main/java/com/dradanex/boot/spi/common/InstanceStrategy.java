package com.dradanex.boot.spi.common;

import java.util.List;
import java.util.Set;

/**
 * SPI实例选择策略
 */
public interface InstanceStrategy {

    /**
     * 选择调用的实例
     *
     * @param instances 所有实例
     * @param <T>       实例类型
     * @return 选中的实例，为空时使用首选实例
     */
    <T> List<T> choose(List<InstanceWrapper<T>> instances);

    /**
     * 实例信息
     *
     * @param <T> 实例类型
     */
    class InstanceWrapper<T> {
        private final T instance;
        private final boolean configFile;
        private final int order;
        private final Set<String> tags;

        public InstanceWrapper(T instance, boolean configFile, int order, Set<String> tags) {
            this.instance = instance;
            this.configFile = configFile;
            this.order = order;
            this.tags = tags;
        }

        public T getInstance() {
            return instance;
        }

        /**
         * @return 是否来自配置文件（META-INF/CloudtSpi.properties）
         */
        public boolean isConfigFile() {
            return configFile;
        }

        public int getOrder() {
            return order;
        }

        public Set<String> getTags() {
            return tags;
        }
    }
}
