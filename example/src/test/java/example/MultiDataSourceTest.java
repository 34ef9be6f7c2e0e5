package example;

import static example.JpaTestSupport.jdbc;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dradanex.boot.datasource.config.support.CloudtMultiDataSourceSwitcher;
import com.dradanex.boot.datasource.config.support.DataSourceContextHolder;
import com.dradanex.boot.datasource.config.support.MultiDataSource;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.tenant.client.common.AbstractTenantDatasourceProvider;
import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 多数据源（MultiDataSource）：CloudtMultiDataSourceSwitcher切换到第二个数据库执行；
 * SCHEMA隔离时Hibernate使用租户连接池，另一实例以FIELD隔离运行
 */
class MultiDataSourceTest {

    @Test
    void switcherWritesToNamedDatabase() {
        String mainDb = jdbc().queryForObject("select current_database()", String.class);
        String marker = "m" + System.nanoTime();
        try {
            RunningProgram.withAnotherInstance(multi -> {
                DataSource dataSource = multi.getBean(DataSource.class);
                assertThat(dataSource).isInstanceOf(MultiDataSource.class);
                JdbcTemplate jdbcTemplate = multi.getBean(JdbcTemplate.class);
                String db = multi.getBean(CloudtMultiDataSourceSwitcher.class).execute(() -> {
                    jdbcTemplate.execute("create table if not exists demo_ds(marker varchar(64))");
                    jdbcTemplate.update("insert into demo_ds(marker) values (?)", marker);
                    return jdbcTemplate.queryForObject("select current_database()", String.class);
                }, "ds2");
                assertThat(db).isEqualTo(mainDb + "_ds2");
                assertThatThrownBy(() -> multi.getBean(CloudtMultiDataSourceSwitcher.class).execute(() -> {
                    throw new BusinessException("余额不足");
                }, "ds2")).isExactlyInstanceOf(BusinessException.class);
                assertThat(jdbcTemplate.queryForObject("select current_database()", String.class)).isEqualTo(mainDb);

                DataSourceContextHolder.setDatasource("ds2");
                try {
                    assertThat(jdbcTemplate.queryForObject("select count(*) from demo_ds where marker = ?", Integer.class, marker)).isOne();
                    assertThat(dataSource.unwrap(HikariDataSource.class).getMaximumPoolSize()).isEqualTo(2);
                } catch (java.sql.SQLException e) {
                    throw new IllegalStateException(e);
                } finally {
                    DataSourceContextHolder.clearDatasource();
                }
            }, "--elitesland.tenant.client.isolate-strategy=FIELD", "--elitesland.datasource.default-datasource=main");
        } finally {
            AbstractTenantDatasourceProvider.setIsolateStrategy(TenantIsolateStrategy.SCHEMA);
        }
    }
}
