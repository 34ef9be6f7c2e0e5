/*
 * Writes Hibernate multi-tenancy settings into Spring's "defaultProperties" property source while
 * the application context is being initialized. It acts only when the environment is a
 * StandardEnvironment and tenancy is enabled. getTenantStrategy maps the configured
 * isolate-strategy text onto a Hibernate MultiTenancyStrategy, and onApplicationEvent picks the
 * property set to write from that. SCHEMA writes the strategy, the tenant resolver, the connection
 * provider, the default schema, the Flyway flag and DDL settings. DISCRIMINATOR writes only the
 * strategy and resolver, while DATABASE and NONE write nothing.
 */
package com.dradanex.boot.jpa;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.jpa.config.tenant.HibernateTenantDatasourceProvider;
import com.dradanex.boot.jpa.config.tenant.HibernateTenantIdentifierResolver;
import com.dradanex.boot.support.CloudtStarterTool;
import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;

import java.util.Map;

import org.hibernate.MultiTenancyStrategy;
import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.lang.NonNull;
import org.springframework.util.StringUtils;

class CloudtJpaTenantEnvironmentListener implements SmartApplicationListener, Ordered {

	private static final String TENANT_CONFIG_PREFIX = "elitesland.tenant.client";

	@Override
	public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
		// Returns true for ApplicationContextInitializedEvent and for any supertype of it, such as
		// ApplicationEvent, so the instanceof check in onApplicationEvent does the real filtering.
		return eventType.isAssignableFrom(ApplicationContextInitializedEvent.class);
	}

	@Override
	public void onApplicationEvent(@NonNull ApplicationEvent event) {
		if(event instanceof ApplicationContextInitializedEvent) {
			// The cast below needs a StandardEnvironment, so any other environment type is left
			// untouched.
			if (!(((ApplicationContextInitializedEvent) event).getApplicationContext()
				.getEnvironment() instanceof StandardEnvironment)) {
				return;
			}
			final StandardEnvironment environment = (StandardEnvironment) ((ApplicationContextInitializedEvent) event)
				.getApplicationContext().getEnvironment();
			if (!CloudtStarterTool.enabledTenant(environment)) {
				return;
			}

			final PropertySource<?> propertySource = environment.getPropertySources()
				.get("defaultProperties");
			// Every setting is written into this source, so startup fails with an exception rather
			// than silently skipping tenancy setup.
			if (propertySource == null) {
				throw new IllegalStateException("缺少默认PropertySource");
			}

			// Unchecked cast: the source must be a mutable Map, because the puts below write
			// straight into it.
			final Map<String, Object> defaultProperties = (Map<String, Object>) propertySource.getSource();
			MultiTenancyStrategy tenancyStrategy = getTenantStrategy(environment);
			// DATABASE deliberately adds nothing, and NONE matches no branch, so both leave the
			// defaults unchanged.
			if (tenancyStrategy == MultiTenancyStrategy.SCHEMA) {
				// 设置schema隔离
				propertiesForSchemaIsolate(environment, defaultProperties);
			} else if (tenancyStrategy == MultiTenancyStrategy.DATABASE) {
				// 库级隔离暂不处理

			} else if (tenancyStrategy == MultiTenancyStrategy.DISCRIMINATOR) {
				// 字段隔离支持
				propertiesForFieldIsolate(environment, defaultProperties);
			}
		}
	}

	@Override
	public int getOrder() {
		// Highest precedence places this listener ahead of listeners with a lower precedence for
		// the same event.
		return Ordered.HIGHEST_PRECEDENCE;
	}

	/**
	 * Field isolation needs only the strategy name and the identifier resolver; no connection
	 * provider is registered here, unlike schema isolation.
	 */
	private static void propertiesForFieldIsolate(
		ConfigurableEnvironment environment, final Map<String, Object> defaultProperties) {
		// 字段隔离
		defaultProperties.put("spring.jpa.properties.hibernate.multiTenancy",
			MultiTenancyStrategy.DISCRIMINATOR.name());
		defaultProperties.put("spring.jpa.properties.hibernate.tenant_identifier_resolver",
			HibernateTenantIdentifierResolver.class.getName());
	}

	/**
	 * 设置默认schema隔离
	 */

	private static void propertiesForSchemaIsolate(
		ConfigurableEnvironment environment, final Map<String, Object> defaultProperties) {
		defaultProperties.put("spring.jpa.properties.hibernate.multiTenancy",
			MultiTenancyStrategy.SCHEMA.name());
		defaultProperties.put("spring.jpa.properties.hibernate.tenant_identifier_resolver",
			HibernateTenantIdentifierResolver.class.getName());
		defaultProperties.put("spring.jpa.properties.hibernate.multi_tenant_connection_provider",
			HibernateTenantDatasourceProvider.class.getName());

		// The Flyway key is checked first and the tenant default-schema key is the fallback. For
		// example, if only elitesland.tenant.client.default-schema=base is set, both keys below
		// become "base", so the two settings always agree.
		String schema = environment.getProperty("elitesland.flyway.schema-default");
		if (!StringUtils.hasText(schema)) {
			schema = environment.getProperty(
				TENANT_CONFIG_PREFIX + ".default-schema");
		}

		if (StringUtils.hasText(schema)) {
			defaultProperties.put("elitesland.flyway.schema-default", schema);
			defaultProperties.put(
				TENANT_CONFIG_PREFIX + ".default-schema", schema);
		}

		// Defaults to "true" when unset, and the resolved value is copied into the defaults.
		String enabledFlyway = environment.getProperty("elitesland.flyway.enabled",
			"true");
		defaultProperties.put("elitesland.flyway.enabled", enabledFlyway);
		// Hibernate schema generation is switched off under both keys.
		defaultProperties.put("spring.jpa.hibernate.ddl-auto", "none");
		defaultProperties.put("spring.jpa.properties.hibernate.hbm2ddl.auto", "none");
	}

	private static MultiTenancyStrategy getTenantStrategy(Environment environment) {
		String isoLateStrategy = environment.getProperty(
			TENANT_CONFIG_PREFIX + ".isolate-strategy");
		// The comparison is case-sensitive: "FIELD" maps to DISCRIMINATOR, but "field" matches
		// nothing and falls through to NONE. Blank, missing and unrecognised values all end as
		// NONE.
		if (!StringUtils.hasText(isoLateStrategy) || CharSequenceUtil.equals(isoLateStrategy,
			TenantIsolateStrategy.NONE.name())) {
			return MultiTenancyStrategy.NONE;
		}
		if (CharSequenceUtil.equals(isoLateStrategy, TenantIsolateStrategy.SCHEMA.name())) {
			return MultiTenancyStrategy.SCHEMA;
		} else if (CharSequenceUtil.equals(isoLateStrategy, TenantIsolateStrategy.FIELD.name())) {
			return MultiTenancyStrategy.DISCRIMINATOR;
		} else if (CharSequenceUtil.equals(isoLateStrategy, TenantIsolateStrategy.DATABASE.name())) {
			return MultiTenancyStrategy.DATABASE;
		}
		return MultiTenancyStrategy.NONE;
	}
}
