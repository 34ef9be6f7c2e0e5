package com.dradanex.boot.excel.common;

import com.dradanex.boot.excel.common.param.AbstractExportQueryParam;
import com.dradanex.cloudt.common.base.PagingVO;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.servlet.http.HttpServletResponse;

/**
 * 数据导出接口
 *
 * @param <T> 查询参数类型
 * @param <R> 数据记录类型
 * @param <E> 明细记录类型
 */
public interface ExportExcelService<T extends AbstractExportQueryParam, R extends Serializable, E extends Serializable> {

    /**
     * 执行数据导出，不自动单独启动线程
     *
     * @param queryParam    查询参数
     * @param response      响应
     * @param functionQuery 查询方法
     * @return 是否成功
     */
    Boolean exportSync(T queryParam,
                       HttpServletResponse response,
                       Function<T, PagingVO<R>> functionQuery);

    /***
     * 执行数据导出
     *
     * @param queryParam 查询参数
     * @param response   响应
     * @param producer   查询方法
     * @return 是否成功
     */
    CompletableFuture<Boolean> export(T queryParam,
                                      HttpServletResponse response,
                                      Function<T, PagingVO<R>> producer);

    /***
     * 执行数据导出（明细数据不自动单独启动新线程）
     *
     * @param queryParam     查询参数
     * @param response       响应
     * @param functionQuery  查询方法
     * @param functionDetail 明细查询方法
     * @return 是否成功
     */
    Boolean exportSync(T queryParam,
                       HttpServletResponse response,
                       Function<T, PagingVO<R>> functionQuery,
                       Function<R, List<E>> functionDetail);

    /***
     * 执行数据导出（含明细数据）
     *
     * @param queryParam     查询参数
     * @param response       响应
     * @param producer       查询方法
     * @param functionDetail 明细查询方法
     * @return 是否成功
     */
    CompletableFuture<Boolean> export(T queryParam,
                                      HttpServletResponse response,
                                      Function<T, PagingVO<R>> producer,
                                      Function<R, List<E>> functionDetail);
}
