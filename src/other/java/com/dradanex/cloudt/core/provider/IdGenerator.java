/*
 * Supplies entity identifiers for Hibernate. An entity's own id is kept when it is set and
 * non-negative; otherwise a new id comes from IdFactory. Static helpers expose the same factory to
 * code outside persistence.
 */
package com.dradanex.cloudt.core.provider;

import com.dradanex.boot.model.entity.BaseModel;
import com.dradanex.boot.provider.IdFactory;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdGenerator implements IdentifierGenerator {
    private static final Logger log = LoggerFactory.getLogger(IdGenerator.class);

    @Override
    public Serializable generate(SharedSessionContractImplementor sharedSessionContractImplementor, Object o) throws HibernateException {
        if (o instanceof BaseModel) {
            Long id = ((BaseModel)o).getId();
            // An id of 0 counts as assigned and is returned as is; null or negative ids fall
            // through to a new value.
            if (id != null && id >= 0L) {
                return id;
            }
        }

        return IdFactory.generate();
    }

    /**
     * <ul>
     *     <li>返回 {@link IdFactory#generate()} 生成的值</li>
     * </ul>
     *
     * @return id，直接使用此值
     */
    public static Serializable generate() {
        return IdFactory.generate();
    }

    public static Long generateLong() {
        return IdFactory.generateLong();
    }
}
