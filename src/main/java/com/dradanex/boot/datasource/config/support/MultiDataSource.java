package com.dradanex.boot.datasource.config.support;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.datasource.config.CloudtMultiDataSourceProperties;
import com.zaxxer.hikari.HikariDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class MultiDataSource implements DataSource, EnvironmentAware, InitializingBean {

    private static final Logger logger = CloudtBootLoggerFactory.DATASOURCE_MULTI.getLogger(MultiDataSource.class);

    private Environment environment;

    private final CloudtMultiDataSourceProperties properties;

    private final Map<String, DataSource> dataSourceMap = new HashMap<>(8);

    // 默认数据源
    private DataSource defaultDatasource = null;

    public MultiDataSource(CloudtMultiDataSourceProperties properties) {
        this.properties = properties;
    }

    /**
     * Attempts to establish a connection with the data source that
     * this {@code DataSource} object represents.
     *
     * @return a connection to the data source
     * @throws SQLException if a database access error occurs
     */
    @Override
    public Connection getConnection() throws SQLException {
        return getDataSource().getConnection();
    }

    /**
     * Attempts to establish a connection with the data source that
     * this {@code DataSource} object represents.
     *
     * @param username the database user on whose behalf the connection is
     *                 being made
     * @param password the user's password
     * @return a connection to the data source
     * @throws SQLException if a database access error occurs
     */
    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return getDataSource().getConnection(username, password);
    }

    /**
     * Retrieves the log writer for this {@code DataSource} object.
     * <p>
     * The log writer is a character output stream to which all logging and
     * tracing messages for this data source will be printed.  This includes
     * messages printed by the methods of this object, messages printed by
     * methods of other objects manufactured by this object, and so on.
     * Messages printed to a data source-specific log writer are not printed to
     * the log writer associated with the {@code java.sql.DriverManager} class.
     * When a {@code DataSource} object is created, the log writer is
     * initially null; in order to print to the log writer, it must
     * be explicitly set.
     * <p>
     *
     * @return the log writer for this data source or null if logging is
     * disabled
     * @throws SQLException if a database access error occurs
     * @see #setLogWriter
     */
    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return getDataSource().getLogWriter();
    }

    /**
     * Sets the log writer for this {@code DataSource} object to the given
     * {@code java.io.PrintWriter} object.
     * <p>
     * The log writer is a character output stream to which all logging and
     * tracing messages for this data source will be printed.  This includes
     * messages printed by the methods of this object, messages printed by
     * methods of other objects manufactured by this object, and so on.
     * Messages printed to a data source-specific log writer are not printed to
     * the log writer associated with the {@code java.sql.DriverManager} class.
     * When a {@code DataSource} object is created the log writer is
     * initially null; in order to print to the log writer, it must
     * be explicitly set.
     * <p>
     *
     * @param out the new log writer; to disable logging, set to null
     * @throws SQLException if a database access error occurs
     * @see #getLogWriter
     */
    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        getDataSource().setLogWriter(out);
    }

    /**
     * Sets the maximum time in seconds that this data source will wait
     * while attempting to connect to a database.  A value of zero
     * specifies that the timeout is the default system timeout
     * if there is one; otherwise, it specifies that there is no timeout.
     * When a {@code DataSource} object is created, the login timeout is
     * initially zero.
     * <p>
     *
     * @param seconds the data source login time limit
     * @throws SQLException if a database access error occurs.
     * @see #getLoginTimeout
     */
    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        getDataSource().setLoginTimeout(seconds);
    }

    /**
     * Gets the maximum time in seconds that this data source can wait
     * while attempting to connect to a database.  A value of zero
     * means that the timeout is the default system timeout
     * if there is one; otherwise, it means that there is no timeout.
     * When a {@code DataSource} object is created, the login timeout is
     * initially zero.
     * <p>
     *
     * @return the data source login time limit
     * @see #setLoginTimeout
     */
    @Override
    public int getLoginTimeout() throws SQLException {
        return getDataSource().getLoginTimeout();
    }

    /**
     * Returns an object that implements the given interface to allow access to
     * non-standard methods, or standard methods not exposed by the proxy.
     *
     * <p>If the receiver implements the interface then the result is the
     * receiver or a proxy for the receiver. If the receiver implements
     * a wrapper and the wrapped object implements the interface then the
     * result is the wrapped object or a proxy for the wrapped object. Otherwise,
     * return the the result of calling {@code unwrap} recursively on the wrapped
     * object or a proxy for that result. If the receiver is not a
     * wrapper and does not implement the interface, then an {@code SQLException} is thrown.
     *
     * @param iface A Class defining an interface that the result must implement.
     * @return an object that implements the interface. May be a proxy for the actual implementing object.
     * @throws SQLException If no object found that implements the interface
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return getDataSource().unwrap(iface);
    }

    /**
     * Returns true if this either implements the interface argument or is directly or indirectly a wrapper
     * for an object that does. Returns false otherwise. If this implements the interface then return true,
     * else if this is a wrapper then return the result of recursively calling {@code isWrapperFor} on the wrapped
     * object. If this does not implement the interface and is not a wrapper, return false.
     * This method should be implemented as a low-cost operation compared to {@code unwrap} so that
     * callers can use this method to avoid expensive {@code unwrap} calls that may fail. If this method
     * returns true then calling {@code unwrap} with the same argument should succeed.
     *
     * @param iface a Class defining an interface.
     * @return true if this implements the interface or directly or indirectly wraps an object that does.
     * @throws SQLException if an error occurs while determining whether this is a wrapper
     *                      for an object with the given interface.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return getDataSource().isWrapperFor(iface);
    }

    /**
     * Return the parent Logger of all the Loggers used by this data source. This should
     * be the Logger farthest from the root Logger that is
     * still an ancestor of all of the Loggers used by this data source. Configuring
     * this Logger will cause all of the logging messages generated by the data source
     * to be configured.
     *
     * @return the parent Logger for this data source
     * @throws SQLFeatureNotSupportedException if the data source does not use
     *                                         {@code java.util.logging}.
     */
    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return getDataSource().getParentLogger();
    }

    @Override
    public void setEnvironment(@NonNull Environment environment) {
        this.environment = environment;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        init();
    }

    private void init() {
        Assert.isTrue(!properties.getMulti().isEmpty(), "未发现多数据的配置");

        String def = properties.getDefaultDatasource();
        Assert.hasText(def, "请配置默认数据源的名称");

        Binder binder = Binder.get(environment);
        Properties defaultProperties = obtainDefaultProperties(binder);

        // 加载多数据源配置
        loadMultiDataSourceProperties(binder, defaultProperties);

        // 加载默认数据源
        defaultDatasource = dataSourceMap.get(def);
        Assert.notNull(defaultDatasource, "默认数据源" + def + "不存在");

        logger.info("default datasource is: {}", def);
    }

    /**
     * 加载多数据配置
     *
     * @param binder            绑定器
     * @param defaultProperties 默认的hikari配置
     */
    private void loadMultiDataSourceProperties(Binder binder, Properties defaultProperties) {
        Set<String> dataSourceNames = properties.getMulti().keySet();
        for (String datasourceName : dataSourceNames) {
            logger.info("start loading datasource: {}", datasourceName);
            // elitesland.datasource.multi.xxx.*，绑定DataSourceProperties
            String prefix = "elitesland.datasource.multi." + datasourceName;
            BindResult<DataSourceProperties> bindResult = binder.bind(prefix, DataSourceProperties.class);
            if (!bindResult.isBound()) {
                throw new IllegalStateException("数据源" + datasourceName + "加载失败，请确认已配置");
            }
            DataSourceProperties properties = bindResult.get();
            HikariDataSource datasource = properties.initializeDataSourceBuilder().type(HikariDataSource.class).build();

            // elitesland.datasource.multi.xxx.hikari.*，绑定Properties参数
            Properties hikariProperties = hikariProperties(binder, prefix, defaultProperties);
            if (hikariProperties != null) {
                new Binder(new MapConfigurationPropertySource(hikariProperties)).bind(ConfigurationPropertyName.EMPTY, Bindable.ofInstance(datasource));
            }
            // 配置pool名称
            datasource.setPoolName(CharSequenceUtil.blankToDefault(datasource.getPoolName(), "cloudt-ds-" + datasourceName));
            dataSourceMap.put(datasourceName, datasource);
        }
    }

    /**
     * 获取默认的的hikari配置
     *
     * @param binder 绑定器
     * @return properties
     */
    private Properties obtainDefaultProperties(Binder binder) {
        Properties defaultProperties = hikariProperties(binder, "elitesland.datasource", null);
        if (defaultProperties != null) {
            return defaultProperties;
        }
        return hikariProperties(binder, "spring.datasource", null);
    }

    private Properties hikariProperties(Binder binder, String prefix, Properties defaultProperties) {
        String name = prefix + ".hikari";
        BindResult<Properties> bindResult = binder.bind(name, Properties.class);
        if (bindResult.isBound()) {
            Properties properties = bindResult.get();
            if (defaultProperties != null)
                defaultProperties.forEach(properties::putIfAbsent);
            return properties;
        }
        return defaultProperties;
    }

    private DataSource getDataSource() {
        String ds = DataSourceContextHolder.getDatasource();
        if (StringUtils.hasText(ds)) {
            DataSource datasource = dataSourceMap.get(ds);
            Assert.notNull(datasource, ds + "数据源未配置");
            return datasource;
        }
        return defaultDatasource;
    }
}
