/*
 * Declares two Spring beans for entity filtering. The first is a default EntityFilterHandler built
 * around an optional UserDetailProvider. It is registered only when no other handler bean exists,
 * so a custom handler defined elsewhere replaces it. The second is an EntityFilterProvider that
 * combines the EntityManagerFactory factory bean with whichever handler the container resolves.
 */
package com.dradanex.boot.jpa.config.entity;

import com.dradanex.boot.jpa.common.DefaultEntityFilterHandler;
import com.dradanex.boot.jpa.common.EntityFilterHandler;
import com.dradanex.boot.provider.UserDetailProvider;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

public class EntityConfig {
    /**
     * 实体过滤器处理器
     *
     * @param userProvider 可空
     * @return {@link EntityFilterHandler}
     */
    @Bean
    @ConditionalOnMissingBean
    public EntityFilterHandler entityFilterHandler(ObjectProvider<UserDetailProvider> userProvider) {
        // getIfAvailable yields null when no UserDetailProvider bean exists, so in that case the
        // handler is built with a null provider.
        return new DefaultEntityFilterHandler(userProvider.getIfAvailable());
    }

    /**
     * 实体过滤配置
     *
     * @param entityManagerFactoryFactoryBean {@link FactoryBean <EntityManagerFactory>}
     * @param entityFilterHandlers            可空
     * @return {@link EntityFilterProvider}
     */
    @Bean
    public EntityFilterProvider dataFilterConfig(FactoryBean<EntityManagerFactory> entityManagerFactoryFactoryBean,
                                                 ObjectProvider<EntityFilterHandler> entityFilterHandlers) {
        // getIfAvailable returns null rather than failing when no handler bean exists, and that
        // null is passed on to the provider.
        EntityFilterHandler handler = entityFilterHandlers.getIfAvailable();
        return new EntityFilterProvider(entityManagerFactoryFactoryBean, handler);
    }
}
