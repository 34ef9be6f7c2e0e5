package com.dradanex.boot.jpa;

import com.dradanex.boot.condition.ConditionalOnTenant;
import com.dradanex.boot.data.config.CloudtDataProperties;
import com.dradanex.boot.jpa.common.EntityFilterHandler;
import com.dradanex.boot.jpa.config.HibernateConfig;
import com.dradanex.boot.jpa.config.auditing.CustomAuditHandler;
import com.dradanex.boot.jpa.config.entity.EntityConfig;
import com.dradanex.boot.jpa.config.tenant.TenantEntityFilterHandler;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.provider.UserDetailProvider;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

/**
 * JPA配置：Hibernate设置、QueryDSL与Blaze、实体过滤器（租户、租户组织）、保存时的审计
 */
@ConditionalOnClass(EntityManagerFactory.class)
@ConditionalOnBean(EntityManagerFactory.class)
@AutoConfigureAfter(HibernateJpaAutoConfiguration.class)
@EnableConfigurationProperties({CloudtJpaProperties.class, CloudtDataProperties.class})
@EnableJpaAuditing
@Import({CloudtJpaAutoConfiguration.TenantFilterConfig.class, HibernateConfig.class, EntityConfig.class})
public class CloudtJpaAutoConfiguration {

    private static final String JPA_AUDITING_HANDLER = "jpaAuditingHandler";

    /**
     * 保存时的审计使用{@link CustomAuditHandler}
     */
    @Bean
    public static BeanFactoryPostProcessor customAuditHandlerPostProcessor() {
        return beanFactory -> {
            if (beanFactory.containsBeanDefinition(JPA_AUDITING_HANDLER)) {
                beanFactory.getBeanDefinition(JPA_AUDITING_HANDLER).setBeanClassName(CustomAuditHandler.class.getName());
            }
        };
    }

    @ConditionalOnTenant
    static class TenantFilterConfig {

        @Bean
        public EntityFilterHandler tenantEntityFilterHandler(ObjectProvider<UserDetailProvider> userProvider,
                                                             TenantClientProvider tenantClientProvider) {
            return new TenantEntityFilterHandler(userProvider.getIfAvailable(), tenantClientProvider);
        }
    }
}
