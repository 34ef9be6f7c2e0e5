package com.dradanex.boot.datasource.config.support;

/**
 * 当前线程使用的数据源名称
 */
public class DataSourceContextHolder {

    private static final ThreadLocal<String> DATASOURCE = new ThreadLocal<>();

    private DataSourceContextHolder() {
    }

    public static String getDatasource() {
        return DATASOURCE.get();
    }

    public static void setDatasource(String datasource) {
        DATASOURCE.set(datasource);
    }

    public static void clearDatasource() {
        DATASOURCE.remove();
    }
}
