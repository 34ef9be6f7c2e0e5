package com.dradanex.cloudt.tenant.util.export;

/**
 * 把数据库表结构传到指定的环境，创建相关表
 *
 */
@Deprecated(since = "3.2.0", forRemoval = true)
public class DataBaseExport extends com.dradanex.boot.tenant.client.common.DataBaseExport {
}
