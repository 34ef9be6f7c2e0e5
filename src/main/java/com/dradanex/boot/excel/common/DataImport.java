package com.dradanex.boot.excel.common;

import java.util.List;
import java.util.Set;

/**
 * 按模板导入数据的服务
 * <p>
 * 实现类须把本接口作为其第一个实现的接口（按它的泛型参数确定数据类型）
 *
 * @param <T> 导入的数据类型
 */
public interface DataImport<T> {

    /**
     * @return 模板编码
     */
    String getTmplCode();

    /**
     * 导入一批数据
     *
     * @param dataList   数据
     * @param rowIndexStart 第一条数据在文件中的行号（从1开始）
     * @return 每条数据的失败信息，成功的为null；返回null表示全部成功
     */
    List<String> executeImport(List<T> dataList, int rowIndexStart);

    /**
     * 导入之前对全部数据的处理，如校验，抛出异常则不导入
     *
     * @param dataList 全部数据
     */
    default void beforeImport(List<T> dataList) {
    }

    /**
     * 导入结束后的处理
     *
     * @param sync 是否是同步导入
     */
    default void afterImport(boolean sync) {
    }

    /**
     * @return 自定义的失败提示信息，为空则使用系统默认的
     */
    default String failMsg() {
        return null;
    }

    /**
     * @return 是否在结果中返回导入成功的数据
     */
    default boolean respSuccessData() {
        return false;
    }

    /**
     * @return 是否在结果中返回导入失败的数据
     */
    default boolean respFailData() {
        return false;
    }

    /**
     * @return 是否在结果中返回每条数据的失败信息
     */
    default boolean respFailMsg() {
        return true;
    }

    /**
     * @return 异步导入时每批的数量，为空时默认10
     */
    default Integer stepSize() {
        return null;
    }

    /**
     * @return 导入的表格序号（从0开始），为空时使用模板的配置
     */
    default Set<Integer> sheetNoList() {
        return null;
    }
}
