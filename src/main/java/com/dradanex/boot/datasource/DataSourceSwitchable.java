package com.dradanex.boot.datasource;

import java.util.function.Supplier;

import javax.validation.constraints.NotNull;

/**
 * 切换数据库的操作
 */
public interface DataSourceSwitchable {

    /**
     * 切换到新的数据库执行函数
     *
     * @param supplier 业务处理函数
     * @param ds       数据源名称
     * @param <T>      返回值
     * @return 执行结果
     */
    <T> T execute(@NotNull Supplier<T> supplier, String ds);
}
