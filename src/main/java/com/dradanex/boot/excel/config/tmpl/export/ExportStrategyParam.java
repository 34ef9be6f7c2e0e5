package com.dradanex.boot.excel.config.tmpl.export;

import com.dradanex.boot.common.param.AbstractOrderQueryParam;
import com.dradanex.boot.excel.support.TmplDataExportWrapper;
import com.dradanex.cloudt.common.base.PagingVO;
import com.dradanex.cloudt.system.dto.SysTmplDTO;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.function.Function;

/**
 * 导出策略的参数
 *
 * @param <R> 导出的数据类型
 * @param <P> 查询参数类型
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExportStrategyParam<R extends Serializable, P extends AbstractOrderQueryParam> {

    /**
     * 是否同步导出
     */
    private boolean sync;

    /**
     * 导出记录ID
     */
    private Long importId;

    /**
     * 模板
     */
    private TmplDataExportWrapper tmplExportWrapper;

    /**
     * 第一页数据
     */
    private PagingVO<R> firstPageData;

    /**
     * 查询参数（第一页的）
     */
    private P queryParam;

    /**
     * 按查询参数查询一页数据
     */
    private Function<P, PagingVO<R>> dataProvider;

    /**
     * 导出文件名（不含扩展名）
     */
    private String exportFileName;

    /**
     * 列宽
     */
    private int colWidth;

    /**
     * 行高
     */
    private int rowHeight;

    /**
     * 每页数量
     */
    private int pageSize;

    /**
     * 耗时统计
     */
    private ExportCostTime costTime;

    /**
     * @return 模板
     */
    public SysTmplDTO getTmplDTO() {
        return tmplExportWrapper.getTmplDTO();
    }
}
