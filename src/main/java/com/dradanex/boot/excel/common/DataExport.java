package com.dradanex.boot.excel.common;

import com.dradanex.boot.common.param.AbstractOrderQueryParam;
import com.dradanex.cloudt.common.base.PagingVO;

import java.io.Serializable;

/**
 * 按模板导出数据的服务
 * <p>
 * 实现类须把本接口作为其第一个实现的接口（按它的泛型参数确定数据类型及查询参数类型）
 *
 * @param <R> 导出的数据类型
 * @param <P> 查询参数类型
 */
public interface DataExport<R extends Serializable, P extends AbstractOrderQueryParam> {

    /**
     * @return 模板编码
     */
    String getTmplCode();

    /**
     * 分页查询导出的数据
     *
     * @param queryParam 查询参数，含页码（从1开始）及每页数量
     * @return 数据
     */
    default PagingVO<R> executeExport(P queryParam) {
        return execute(queryParam, queryParam.getCurrent(), queryParam.getSize());
    }

    /**
     * 分页查询导出的数据
     *
     * @param queryParam 查询参数
     * @param pageNo     页码
     * @param pageSize   每页数量
     * @return 数据
     * @deprecated 使用{@link #executeExport(AbstractOrderQueryParam)}
     */
    @Deprecated
    default PagingVO<R> execute(P queryParam, int pageNo, int pageSize) {
        return PagingVO.empty();
    }

    /**
     * @return 导出的文件名，为空时使用模板名称
     */
    default String exportFileName() {
        return null;
    }

    /**
     * @return 每次查询的数量，为空时默认50
     */
    default Integer pageSize() {
        return null;
    }

    /**
     * @return 列宽，为空时默认18
     */
    default Integer defaultColumnWidth() {
        return null;
    }

    /**
     * @return 行高，为空时默认18
     */
    default Integer defaultRowHeight() {
        return null;
    }

    /**
     * @return 是否必须有模板，否则无模板时使用默认模板
     */
    default Boolean requireTmpl() {
        return false;
    }
}
