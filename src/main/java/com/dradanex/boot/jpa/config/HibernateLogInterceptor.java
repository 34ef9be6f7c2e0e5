/*
 * Hibernate StatementInspector that logs each SQL statement at info level and returns it
 * unchanged, so Hibernate executes the original text.
 */
package com.dradanex.boot.jpa.config;

import com.dradanex.boot.common.CloudtBootLoggerFactory;

import org.hibernate.resource.jdbc.spi.StatementInspector;
import org.slf4j.Logger;

public class HibernateLogInterceptor implements StatementInspector {

	private static final long serialVersionUID = 7831270878496901283L;

	private static final Logger logger = CloudtBootLoggerFactory.REPO_JPA.getLogger(HibernateLogInterceptor.class);

	@Override
	public String inspect(String sql) {
		logger.info("SQL:{}", sql);
		return sql;
	}
}
