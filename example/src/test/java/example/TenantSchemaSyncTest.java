package example;

import static example.JpaTestSupport.jdbc;
import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.tenant.client.support.impl.TenantDatabaseRpcProviderImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DataAccessException;

/**
 * 启动时同步租户schema（TenantSchemaInitializer，Flyway），创建、删除租户schema的接口
 */
class TenantSchemaSyncTest {

    @Test
    void tenantSchemasMigratedAtStart() throws InterruptedException {
        RunningProgram.context();
        String sql = "select count(*) from %s.flyway_schema_history where version = '2' and success";
        for (int i = 0; i < 100 && !migrated(sql); i++) {
            TimeUnit.MILLISECONDS.sleep(200);
        }
        assertThat(migrated(sql)).isTrue();
    }

    @Test
    void schemaCreateAndDrop() {
        // 接口在OnOpenFeign时注册（/rpc/tenant/client/db），此处直接调用其实现
        TenantDatabaseRpcProviderImpl provider = RunningProgram.context().getAutowireCapableBeanFactory()
                .createBean(TenantDatabaseRpcProviderImpl.class);
        jdbc().execute("drop schema if exists cloudt_t077 cascade");

        assertThat(provider.schemaCreate("t077").getData()).isTrue();
        assertThat(jdbc().queryForObject("select count(*) from cloudt_t077.demo_item", Integer.class)).isZero();
        assertThat(provider.schemaDrop("t077").getData()).isTrue();
        assertThat(schemas()).doesNotContain("cloudt_t077").contains("cloudt_t001");
    }

    private static boolean migrated(String sql) {
        try {
            return jdbc().queryForObject(String.format(sql, "cloudt_t001"), Integer.class) == 1
                    && jdbc().queryForObject(String.format(sql, "cloudt_t002"), Integer.class) == 1;
        } catch (DataAccessException e) {
            return false;
        }
    }

    private static List<String> schemas() {
        return jdbc().queryForList("select schema_name from information_schema.schemata", String.class);
    }
}
