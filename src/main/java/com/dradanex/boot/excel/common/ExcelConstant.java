package com.dradanex.boot.excel.common;

public interface ExcelConstant {

    /**
     * 默认模板ID，用于表示默认的模板
     */
    long DEFAULT_TMPL_ID = -1;

    /**
     * Excel每个Sheet最大行数（100W行）
     */
    int SHEET_ROW_MAX = 1000_000;

    /***
     * 导出上限属性名称
     */
    String PROPERTY_EXPORT_LIMIT = "_YST_CORE_EXPORT_LIMIT";

    /***
     * 接口请求中，存放导出字段列表的属性名称
     */
    String PARAM_EXPORT_FIELD = "exportColumn";

    /***
     * 接口请求中，存放扩展字段列表的属性名称
     */
    String PARAM_EXPORT_FIELD_EXTENSION = "extensionColumn";

    /**
     * 扩展字段前缀
     */
    String EXTENSION_FIELD_PREFIX = "extension.";

    /**
     * 扩展属性名称
     */
    String EXTENSION_PROPERTY = "extensionInfo";

}
