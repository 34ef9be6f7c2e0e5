package com.dradanex.boot.excel.config.tmpl.export.strategy;

import com.dradanex.boot.common.param.AbstractOrderQueryParam;
import com.dradanex.boot.excel.common.param.SheetLimitStrategy;
import com.dradanex.boot.excel.config.tmpl.export.ExportStrategyParam;
import com.dradanex.boot.excel.config.tmpl.export.SystemTmplDataSupport;
import com.dradanex.boot.provider.FileProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 按模板的导出限制策略（exportSheetStrategy，未设置时为NEW_SHEET）选择导出策略
 */
public class TmplExportStrategyDelegate {

    private final Map<SheetLimitStrategy, ExportStrategy<?, ?>> strategies = new EnumMap<>(SheetLimitStrategy.class);

    public TmplExportStrategyDelegate(FileProvider fileProvider, SystemTmplDataSupport fsmTmplSupport, ObjectMapper objectMapper) {
        for (SheetLimitStrategy limitStrategy : SheetLimitStrategy.values()) {
            strategies.put(limitStrategy, new PagingExportStrategy<>(fileProvider, fsmTmplSupport, objectMapper, limitStrategy));
        }
    }

    /**
     * 导出数据
     *
     * @param param 导出参数
     * @return 导出的数据量
     * @throws Exception 导出异常
     */
    @SuppressWarnings("unchecked")
    public <R extends Serializable, P extends AbstractOrderQueryParam> long export(ExportStrategyParam<R, P> param) throws Exception {
        String strategyName = param.getTmplDTO().getExportSheetStrategy();
        SheetLimitStrategy limitStrategy = StringUtils.hasText(strategyName) ? SheetLimitStrategy.valueOf(strategyName) : SheetLimitStrategy.NEW_SHEET;
        return ((ExportStrategy<R, P>) strategies.get(limitStrategy)).export(param);
    }
}
