package com.dradanex.boot.jpa.config.entity;

import com.dradanex.boot.jpa.common.EntityFilterHandler;

import javax.persistence.EntityManagerFactory;

import org.hibernate.internal.SessionImpl;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.orm.jpa.AbstractEntityManagerFactoryBean;

/**
 * 为每个新建的Hibernate会话启用实体过滤器（租户、租户组织）
 */
public class EntityFilterProvider {

    public EntityFilterProvider(FactoryBean<EntityManagerFactory> entityManagerFactoryBean, EntityFilterHandler handler) {
        if (handler != null && entityManagerFactoryBean instanceof AbstractEntityManagerFactoryBean) {
            ((AbstractEntityManagerFactoryBean) entityManagerFactoryBean)
                    .setEntityManagerInitializer(entityManager -> handler.enableFilter(entityManager.unwrap(SessionImpl.class)));
        }
    }
}
