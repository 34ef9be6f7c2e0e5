/*
 * Gives handlers a default parameterType() that reads the first generic type argument of the
 * concrete subclass's direct superclass. A subclass declared as extending this class with concrete
 * type arguments therefore reports its parameter class without overriding the method.
 */
package com.dradanex.boot.websocket.common;

import com.dradanex.boot.websocket.CloudtWebSocketHandler;
import com.dradanex.boot.websocket.model.BaseParameterType;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCloudtWebSocketHandler<T extends BaseParameterType, R extends Serializable> implements CloudtWebSocketHandler<T,R> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractCloudtWebSocketHandler.class);

    @Override
    public Class<T> parameterType() {
        // Only the direct superclass is inspected. A handler that extends a non-generic subclass
        // of this class sees a plain Class here and reaches the error path.
        Type superType = getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            Type[] typeArguments = ((ParameterizedType) superType).getActualTypeArguments();
            if (typeArguments.length > 0) {
                return (Class<T>) typeArguments[0];
            }
        }
        // Reached when the subclass gives no type arguments; callers get null.
        LOG.error("获取参数类型失败：{}", getClass().getName());
        return null;
    }

}
