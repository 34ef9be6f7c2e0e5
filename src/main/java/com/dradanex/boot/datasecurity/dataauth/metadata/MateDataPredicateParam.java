/*
 * Holds one constraint's path metadata, table and field codes, raw value string and UDC type for a
 * strategy method.
 */
package com.dradanex.boot.datasecurity.dataauth.metadata;

import com.querydsl.core.types.PathMetadata;
import lombok.Data;

/**
 * 元数据条件构造参数
 */
@Data
class MateDataPredicateParam {
    private PathMetadata metadata;
    private String tableCode;
    private String fieldCode;
    private String fieldValue;
    private String fieldUdcType;
}
