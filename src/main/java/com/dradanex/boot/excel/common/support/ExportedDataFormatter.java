package com.dradanex.boot.excel.common.support;

import com.dradanex.boot.excel.config.tmpl.DataExportServiceFactory;

import java.io.Serializable;
import java.util.List;

/**
 * 导出数据的格式化处理
 *
 */
public interface ExportedDataFormatter {

    /**
     * 对导出数据进行格式化处理
     *
     * @param metaData 元数据
     * @param dataList 数据
     * @param <T>      元素类型
     */
    <T extends Serializable> void format(DataExportServiceFactory.ServiceMetaData metaData, List<T> dataList);

}
