/*
 * Fills audit data through CustomAuditUtil: MyBatis-Plus calls insertFill on inserts and
 * updateFill on updates, and each hands over the wrapped entity rather than the MetaObject.
 */
package com.dradanex.boot.mybatis.config.support;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.dradanex.boot.data.support.audit.CustomAuditUtil;

import org.apache.ibatis.reflection.MetaObject;

/**
 * 元自动填充对象
 *
 */
public class CloudtMetaObjectHandler implements MetaObjectHandler {

    @Override
    public void insertFill(MetaObject metaObject) {
        // The entity is unwrapped so the utility works on the object itself.
        Object originalObj = metaObject.getOriginalObject();
        CustomAuditUtil.markCreated(originalObj);
    }

    @Override
    public void updateFill(MetaObject metaObject) {
        Object originalObj = metaObject.getOriginalObject();
        CustomAuditUtil.markModified(originalObj);
    }

}
