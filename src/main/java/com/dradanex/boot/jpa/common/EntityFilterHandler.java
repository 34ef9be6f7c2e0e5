package com.dradanex.boot.jpa.common;

import org.hibernate.internal.SessionImpl;

/**
 * 实体类hibernate的filter机制的处理
 *
 */
public interface EntityFilterHandler {

    /**
     * 通过hibernate的filter机制来实现多租户的自动过滤
     *
     * @param session hibernate的session
     */
    void enableFilter(SessionImpl session);

}
