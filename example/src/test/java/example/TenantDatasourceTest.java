package example;

import static example.JpaTestSupport.jdbc;
import static example.JpaTestSupport.tenant;
import static example.JpaTestSupport.user;
import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.tenant.client.common.AbstractTenantDatasourceProvider;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 租户数据源（040）：启动时按sys_database_source创建租户的数据源，请求及设置当前租户时切换；另一实例以DATABASE隔离、开启租户数据源运行
 */
class TenantDatasourceTest {

    @Test
    void tenantRequestsUseTenantDatabase() throws Exception {
        String mainDb = jdbc().queryForObject("select current_database()", String.class);
        jdbc().update("delete from sys_database_source where tenant_code in ('t001', 't002', 't003')");
        insertSource(1L, "t001", "cloudt-example", mainDb + "_ds2");
        insertSource(2L, "t002", "other-app", mainDb + "_ds2");
        // 地址已写在URL中，不填网络地址、端口、库名
        jdbc().update("insert into sys_database_source(id, dbs_name, dbs_driver_class, dbs_url, dbs_username, dbs_password, service_code,"
                + " tenant_code, delete_flag) values (3, 't003库', 'org.postgresql.Driver', ?, 'cloudt', 'cloudt', 'cloudt-example', 't003', 0)",
                "jdbc:postgresql://127.0.0.1:5432/" + mainDb + "_ds2");
        DataSource tenantPool = AbstractTenantDatasourceProvider.getDefaultDataSource();
        try {
            RunningProgram.withAnotherInstance(second -> {
                DynamicRoutingDataSource dataSource = (DynamicRoutingDataSource) second.getBean(DataSource.class);
                assertThat(dataSource.getDataSources()).containsKeys("cloudt-example_t001", "cloudt-example_t003")
                        .doesNotContainKey("cloudt-example_t002");
                JdbcTemplate jdbcTemplate = second.getBean(JdbcTemplate.class);
                TenantContextHolder.setCurrentTenant(tenant("t001"));
                try {
                    assertThat(jdbcTemplate.queryForObject("select current_database()", String.class)).isEqualTo(mainDb + "_ds2");
                } finally {
                    TenantContextHolder.clearCurrentTenant();
                }
                assertThat(jdbcTemplate.queryForObject("select current_database()", String.class)).isEqualTo(mainDb);

                assertThat(get(second, userToken(second, "t001"))).contains("\"data\":\"" + mainDb + "_ds2\"");
                assertThat(get(second, userToken(second, "t002"))).contains("请先登录");
                assertThat(get(second, null)).contains("请先登录");
                ((HikariDataSource) AbstractTenantDatasourceProvider.getDefaultDataSource()).close();
            }, "--elitesland.tenant.client.isolate-strategy=DATABASE", "--spring.datasource.dynamic.tenant.tenant-data-source-switch=true");
        } finally {
            AbstractTenantDatasourceProvider.setDefaultDataSource(tenantPool);
            Field cache = SpringContextHolder.class.getDeclaredField("beanCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).remove(DataSource.class);
        }
        assertThat(jdbc().queryForObject("select current_database()", String.class)).isEqualTo(mainDb);
    }

    private static void insertSource(long id, String tenantCode, String serviceCode, String dbName) {
        jdbc().update("insert into sys_database_source(id, dbs_name, dbs_driver_class, dbs_url, dbs_db_name, dbs_db_port, dbs_netaddress,"
                        + " dbs_username, dbs_password, service_code, tenant_code, delete_flag) values (?, ?, 'org.postgresql.Driver',"
                        + " 'jdbc:postgresql://{dbsNetaddress}:{dbsDbPort}/{dbsDbName}', ?, '5432', '127.0.0.1', 'cloudt', 'cloudt', ?, ?, 0)",
                id, tenantCode + "库", dbName, serviceCode, tenantCode);
    }

    private static String userToken(ConfigurableApplicationContext context, String tenantCode) {
        GeneralUserDetails details = user(701L, "租户库用户", null, tenant(tenantCode));
        String token = AuthTokens.sign(context, Map.of("sub", "dsUser-" + tenantCode, "yst_pt", "us", "yst_ui", 701L), Duration.ofMinutes(10));
        context.getBean(AuthenticationCache.class).setUserDetail(token, details, Duration.ofMinutes(10));
        return token;
    }

    private static String get(ConfigurableApplicationContext context, String token) {
        int port = ((ServletWebServerApplicationContext) context).getWebServer().getPort();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/demo/datasource/current"));
        if (token != null) {
            request.header("Authorization", AuthTokens.bearer(token));
        }
        try {
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
