/*
 * Converts PostgreSQL PGobject column values to their getValue() result when Bean Searcher maps
 * them onto bean fields; supports selects the values and convert unwraps them.
 */
package com.dradanex.boot.datasecurity.dpr.beansearcher;

import cn.zhxu.bs.FieldConvertor;
import cn.zhxu.bs.FieldMeta;

import com.dradanex.boot.common.CloudtBootLoggerFactory;

import org.postgresql.util.PGobject;
import org.slf4j.Logger;

/**
 * PGobject 类型返回
 */
public class PGobjectBFieldConvertor implements FieldConvertor.BFieldConvertor {

    private static final Logger logger = CloudtBootLoggerFactory.REPO_BS.getLogger(PGobjectBFieldConvertor.class);

    @Override
    public boolean supports(FieldMeta meta, Class<?> valueType) {
        // The match is on the exact class name, so a subclass of PGobject reports a different name
        // and is not supported.
        if (valueType.getName().equals("org.postgresql.util.PGobject")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Object convert(FieldMeta meta, Object value) {
        // The cast relies on supports having accepted this value type first.
        PGobject o = (PGobject) value;

        return o.getValue();
    }

}
