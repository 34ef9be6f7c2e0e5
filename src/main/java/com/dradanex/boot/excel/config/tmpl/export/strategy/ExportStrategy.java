package com.dradanex.boot.excel.config.tmpl.export.strategy;

import com.dradanex.boot.common.param.AbstractOrderQueryParam;
import com.dradanex.boot.excel.config.tmpl.export.ExportStrategyParam;

import java.io.Serializable;

interface ExportStrategy<R extends Serializable, P extends AbstractOrderQueryParam> {

    /**
     * 导出数据
     *
     * @param param 请求参数
     */
    long export(ExportStrategyParam<R, P> param) throws Exception;
}
