package example;

import static example.JpaTestSupport.category;
import static example.JpaTestSupport.count;
import static example.JpaTestSupport.inTenant;
import static example.JpaTestSupport.jdbc;
import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.tenant.client.common.AbstractTenantDatasourceProvider;
import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;
import example.jpa.DemoItem;
import example.jpa.DemoItemRepoProc;

import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * Hibernate的租户隔离：SCHEMA（租户的数据在其schema中），FIELD（数据带租户ID，由另一实例运行）
 */
class TenantIsolationTest {

    @Test
    void schemaStrategyKeepsRowsInTenantSchema() {
        DemoItemRepoProc repoProc = RunningProgram.context().getBean(DemoItemRepoProc.class);
        assertThat(RunningProgram.context().getBean(EntityManagerFactory.class).getProperties())
                .containsEntry("hibernate.multiTenancy", "SCHEMA").containsEntry("hibernate.hbm2ddl.auto", "none");
        String category = category();
        inTenant("t001", () -> repoProc.save(new DemoItem().setName("租户一的").setCategory(category)));

        assertThat(count("cloudt_t001", category)).isEqualTo(1);
        assertThat(count("cloudt_t002", category) + count("cloudt", category)).isZero();
        assertThat(inTenant("t001", () -> repoProc.listByCategory(category))).extracting(DemoItem::getName).containsExactly("租户一的");
        assertThat(inTenant("t002", () -> repoProc.listByCategory(category))).isEmpty();
        assertThat(repoProc.listByCategory(category)).isEmpty();
    }

    @Test
    void fieldStrategyKeepsTenantIdOnRows() {
        String category = category();
        try {
            RunningProgram.withAnotherInstance(field -> {
                assertThat(field.getBean(EntityManagerFactory.class).getProperties())
                        .containsEntry("hibernate.multiTenancy", "DISCRIMINATOR").doesNotContainKey("hibernate.multi_tenant_connection_provider");
                DemoItemRepoProc repoProc = field.getBean(DemoItemRepoProc.class);
                inTenant("t001", () -> repoProc.save(new DemoItem().setName("租户一的").setCategory(category)));
                inTenant("t002", () -> repoProc.save(new DemoItem().setName("租户二的").setCategory(category)));

                assertThat(inTenant("t001", () -> repoProc.listByCategory(category))).extracting(DemoItem::getName).containsExactly("租户一的");
                assertThat(repoProc.listByCategory(category)).isEmpty();
            }, "--elitesland.tenant.client.isolate-strategy=FIELD");
        } finally {
            AbstractTenantDatasourceProvider.setIsolateStrategy(TenantIsolateStrategy.SCHEMA);
        }
        assertThat(jdbc().queryForList("select tenant_id from cloudt.demo_item where category = ? order by name", Long.class, category))
                .containsExactly(1001L, 1002L);
    }
}
