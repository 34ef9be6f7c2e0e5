/*
 * Spring beans that set up the JPA layer: default Hibernate settings with a dialect picked from
 * the configured JPA platform or database, a Querydsl query factory that stamps audit columns onto
 * bulk updates, a Blaze-Persistence criteria builder factory driven by project properties, and a
 * dialect detector. The two dialect checks read the same JpaProperties and are consulted in a
 * fixed order, MySQL first. The audit path runs through update(), which adds modify time and, when
 * a current user exists, user id and name to every update of a BaseModel entity.
 */
package com.dradanex.boot.jpa.config;

import cn.hutool.core.util.ObjectUtil;

import com.blazebit.persistence.Criteria;
import com.blazebit.persistence.CriteriaBuilderFactory;
import com.blazebit.persistence.spi.CriteriaBuilderConfiguration;
import com.dradanex.boot.data.config.CloudtDataProperties;
import com.dradanex.boot.jpa.CloudtJpaProperties;
import com.dradanex.boot.jpa.support.dialect.CustomMySQL5Dialect;
import com.dradanex.boot.jpa.support.dialect.CustomPostgreSQL10Dialect;
import com.dradanex.boot.jpa.util.DatabaseDialectDetector;
import com.dradanex.boot.model.entity.BaseModel;
import com.dradanex.boot.provider.UserDetailProvider;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.querydsl.core.types.EntityPath;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.jpa.impl.JPAQueryFactory;
import com.querydsl.jpa.impl.JPAUpdateClause;

import java.time.LocalDateTime;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.PostgreSQL10Dialect;
import org.hibernate.dialect.PostgreSQL81Dialect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.util.StringUtils;

public class HibernateConfig {
	private static final Logger logger = LoggerFactory.getLogger(HibernateConfig.class);
	/**
	 * Project-specific settings; only its Blaze-Persistence section is read here.
	 */
	private final CloudtJpaProperties cloudtJpaProperties;
	private final JpaProperties jpaProperties;

	public HibernateConfig(final CloudtJpaProperties cloudtJpaProperties, final JpaProperties jpaProperties) {
		this.cloudtJpaProperties = cloudtJpaProperties;
		this.jpaProperties = jpaProperties;
	}

	@Bean
	public HibernatePropertiesCustomizer hibernatePropertiesCustomizer() {
		return hibernateProperties -> {
			// putIfAbsent keeps any value the application already configured, so each entry below
			// is only a fallback default.
			hibernateProperties.putIfAbsent("hibernate.use_sql_comments", false);
			//	设置唯一索引策略
			hibernateProperties.putIfAbsent("hibernate.schema_update.unique_constraint_strategy",
				"RECREATE_QUIETLY");
			// A batch size of 200 together with ordered inserts and updates lets Hibernate group
			// statements for the same entity into full JDBC batches; batch_versioned_data lets
			// entities with a version column be batched too.
			hibernateProperties.putIfAbsent("hibernate.jdbc.batch_size", 200);
			hibernateProperties.putIfAbsent("hibernate.order_inserts", "true");
			hibernateProperties.putIfAbsent("hibernate.order_updates", "true");
			hibernateProperties.putIfAbsent("hibernate.jdbc.batch_versioned_data", "true");
			// MySQL is tested first, so the PostgreSQL branch runs only when that test fails. With
			// no platform and database POSTGRESQL: MySQL false, PostgreSQL true, custom PostgreSQL
			// dialect. With no platform and any other database: custom MySQL dialect. With a
			// platform class that cannot be loaded, both return false and no dialect is put.
			if (isMySQLDialect()) {
				hibernateProperties.putIfAbsent("hibernate.dialect", CustomMySQL5Dialect.class.getName());
			} else if (ispPostgresqlDialect()) {
				hibernateProperties.putIfAbsent("hibernate.dialect", CustomPostgreSQL10Dialect.class.getName());
			}
		};
	}

	/**
	 * <p>注册自定义JPA query factory</p>
	 * <p>处理更新时auditing时的更新人和更新时间</p>
	 *
	 * @param em             em
	 * @param userProvider   用户provider
	 * @param dataProperties 审计配置
	 * @return JPAQueryFactory JPA query factory
	 */
	@Bean
	public JPAQueryFactory jpaQueryFactory(
		EntityManager em,
		ObjectProvider<UserDetailProvider> userProvider,
		CloudtDataProperties dataProperties) {

		// getIfAvailable yields null when no usable UserDetailProvider bean exists; the factory
		// then still sets modify time but no user fields.
		return new CloudtJPAQueryFactory(em, userProvider.getIfAvailable(), dataProperties);
	}

	@Bean
	@Scope("singleton")
	public CriteriaBuilderFactory criteriaBuilderFactory(EntityManagerFactory entityManagerFactory) {
		// Each Blaze-Persistence setting is copied from the project properties, most converted to
		// strings; the builder factory is only created after all of them are set.
		CriteriaBuilderConfiguration criteria = Criteria.getDefault();//自定义配置
		criteria.setProperty("com.blazebit.persistence.compatible_mode",
			cloudtJpaProperties.getBlaze().getCompatibleMode().toString());
		criteria.setProperty("com.blazebit.persistence.returning_clause_case_sensitive",
			cloudtJpaProperties.getBlaze().getReturningClauseCaseSensitive().toString());
		criteria.setProperty("com.blazebit.persistence.size_to_count_transformation",
			cloudtJpaProperties.getBlaze().getSizeToCountTransformation().toString());
		criteria.setProperty("com.blazebit.persistence.implicit_group_by_from_select",
			cloudtJpaProperties.getBlaze().getImplicitGroupByFromSelect().toString());
		criteria.setProperty("com.blazebit.persistence.implicit_group_by_from_having",
			cloudtJpaProperties.getBlaze().getImplicitGroupByFromHaving().toString());
		criteria.setProperty("com.blazebit.persistence.implicit_group_by_from_order_by",
			cloudtJpaProperties.getBlaze().getImplicitGroupByFromOrderBy().toString());
		criteria.setProperty("com.blazebit.persistence.expression_optimization",
			cloudtJpaProperties.getBlaze().getExpressionOptimization().toString());
		criteria.setProperty("com.blazebit.persistence.expression.cache_class",
			cloudtJpaProperties.getBlaze().getCacheClass());
		criteria.setProperty("com.blazebit.persistence.values.filter_nulls",
			cloudtJpaProperties.getBlaze().getFilterNulls().toString());
		criteria.setProperty("com.blazebit.persistence.parameter_literal_rendering",
			cloudtJpaProperties.getBlaze().getParameterLiteralRendering().toString());
		criteria.setProperty("com.blazebit.persistence.optimized_keyset_predicate_rendering",
			cloudtJpaProperties.getBlaze().getOptimizedKeysetPredicateRendering().toString());
		criteria.setProperty("com.blazebit.persistence.inline_id_query",
			cloudtJpaProperties.getBlaze().getInlineIdQuery());
		criteria.setProperty("com.blazebit.persistence.inline_count_query",
			cloudtJpaProperties.getBlaze().getInlineCountQuery());
		criteria.setProperty("com.blazebit.persistence.inline_ctes",
			cloudtJpaProperties.getBlaze().getInlineCtes());
		criteria.setProperty("com.blazebit.persistence.query_plan_cache_enabled",
			cloudtJpaProperties.getBlaze().getQueryPlanCacheEnabled().toString());
		criteria.setProperty("com.blazebit.persistence.criteria_negation_wrapper",
			cloudtJpaProperties.getBlaze().getCriteriaNegationWrapper().toString());
		criteria.setProperty("com.blazebit.persistence.criteria_value_as_parameter",
			cloudtJpaProperties.getBlaze().getCriteriaValueAsParameter().toString());

		// Built from the configuration as filled above, so any new property must be set before
		// this call to take effect.
		return criteria.createCriteriaBuilderFactory(entityManagerFactory);
	}

	/**
	 * Returns true for an empty platform because it is only reached after the MySQL check failed,
	 * which for an empty platform means the database is POSTGRESQL. A named class counts when it
	 * extends PostgreSQL81Dialect, which PostgreSQL10Dialect does; an unloadable class is logged
	 * and gives false.
	 */
	private boolean ispPostgresqlDialect() {
		String dialectStr = jpaProperties.getDatabasePlatform();
		if (!StringUtils.hasText(dialectStr)) {
			return true;
		}
		try {//暂定
			return PostgreSQL81Dialect.class.isAssignableFrom(Class.forName(dialectStr));
		} catch (ClassNotFoundException e) {
			logger.error("自定义字段方言不匹配,函数无法注册： {} 需要：{}", dialectStr,
				PostgreSQL10Dialect.class.getName());
			return false;
		}
	}

	private boolean isMySQLDialect() {
		String dialectStr = jpaProperties.getDatabasePlatform();
		if (!StringUtils.hasText(dialectStr)) {
			// Without an explicit platform, anything other than POSTGRESQL is treated as MySQL,
			// including an unset database.
			return jpaProperties.getDatabase() != Database.POSTGRESQL;
		}
		try {
			// True for MySQLDialect and every subclass of it; the class name must be loadable on
			// the classpath.
			return MySQLDialect.class.isAssignableFrom(Class.forName(dialectStr));
		} catch (ClassNotFoundException e) {
			logger.error("自定义字段方言不匹配,函数无法注册： {} 需要：{}", dialectStr, MySQLDialect.class.getName());
			return false;
		}
	}

	@Bean
	public DatabaseDialectDetector getDatabaseDialectDetector() {
		// Shares the same JpaProperties as the dialect checks above.
		return new DatabaseDialectDetector(jpaProperties);
	}

	/**
	 * 自定义query factory, 处理更新时auditing时的更新人和更新时间
	 */
	static class CloudtJPAQueryFactory extends JPAQueryFactory {
		private static final Logger log = LoggerFactory.getLogger(CloudtJPAQueryFactory.class);

		/**
		 * May be null when no provider bean is available; auditForUpdate checks this before use.
		 */
		private final UserDetailProvider userProvider;
		private final CloudtDataProperties dataProperties;

		public CloudtJPAQueryFactory(
			EntityManager entityManager,
			UserDetailProvider userProvider,
			CloudtDataProperties dataProperties
		) {
			super(entityManager);
			this.userProvider = userProvider;
			this.dataProperties = dataProperties;
		}

		@Override
		public JPAUpdateClause update(EntityPath<?> path) {
			// The audit columns are added to the same clause the caller receives, so every update
			// built through this factory carries them.
			JPAUpdateClause clause = super.update(path);
			auditForUpdate(path, clause);
			return clause;
		}

		/**
		 * 处理更新时auditing时的更新人和更新时间
		 *
		 * @param path   实体path
		 * @param clause update clause
		 */
		private void auditForUpdate(EntityPath<?> path, JPAUpdateClause clause) {
			// Applies only to BaseModel subtypes; the property names modifyTime, modifyUserId and
			// updater must match fields of that entity or the generated update is invalid.
			if (BaseModel.class.isAssignableFrom(path.getType())) {
				// Uses the JVM default time zone, as LocalDateTime.now() does.
				LocalDateTime now = LocalDateTime.now();
				clause.set(Expressions.dateTimePath(LocalDateTime.class, path, "modifyTime"), now);
				GeneralUserDetails user = userProvider == null ? null : userProvider.currentUser();

				// With no logged-in user only modifyTime is written and the user columns keep
				// their stored values.
				if (user != null) {
					clause.set(Expressions.numberPath(Long.class, path, "modifyUserId"), user.getUserId());
					clause.set(Expressions.stringPath(path, "updater"), obtainCurrentUserName(user));
				}
			}
		}

		private String obtainCurrentUserName(GeneralUserDetails currentUser) {
			if (currentUser == null) {
				return null;
			}
			// A missing auditor type falls back to FULL_NAME. CUSTOM logs a warning on each call
			// and also uses the pretty name; the default branch returns null for any other
			// constant.
			CloudtDataProperties.AuditorType auditorType = ObjectUtil.defaultIfNull(dataProperties.getAuditorType(),
				CloudtDataProperties.AuditorType.FULL_NAME);
			switch (auditorType) {
				case FULL_NAME:
					return currentUser.getUser().getPrettyName();
				case USER_NAME:
					return currentUser.getUsername();
				case CUSTOM:
					log.warn("暂不支持自定义");
					return currentUser.getUser().getPrettyName();
				default:
					return null;
			}
		}

	}
}
