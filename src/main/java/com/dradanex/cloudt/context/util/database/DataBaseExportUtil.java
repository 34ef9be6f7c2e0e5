package com.dradanex.cloudt.context.util.database;

/**
 * 工具类，用于导出DDL语句/SQL脚本
 *
 *
 * @deprecated 请使用 com.dradanex.boot.jpa.util.DataBaseExportUtil
 */
@Deprecated(forRemoval = true, since = "3.2.0")
public class DataBaseExportUtil extends com.dradanex.boot.jpa.util.DataBaseExportUtil {
}
