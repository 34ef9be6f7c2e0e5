package example;

import static example.JpaTestSupport.category;
import static example.JpaTestSupport.count;
import static example.JpaTestSupport.inTenant;
import static example.JpaTestSupport.insertItem;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dradanex.boot.context.TenantOrgContext;
import com.dradanex.boot.context.TenantSession;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.provider.TenantDataIsolateProvider;
import com.dradanex.boot.provider.TenantOrgDataIsolateProvider;
import example.jpa.DemoItem;
import example.jpa.DemoItemRepoProc;
import example.jpa.DemoTenantItemService;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * @TenantTransaction（当前租户、默认租户、不区分租户）与租户组织隔离
 */
class TenantTransactionTest {

    @Test
    void methodsRunInChosenTenant() {
        DemoTenantItemService service = RunningProgram.context().getBean(DemoTenantItemService.class);
        String category = category();
        inTenant("t001", () -> {
            service.saveInTenant(new DemoItem().setName("租户").setCategory(category));
            return service.saveInDefault(new DemoItem().setName("默认").setCategory(category));
        });
        assertThat(count("cloudt_t001", category)).isEqualTo(1);
        assertThat(count("cloudt", category)).isEqualTo(1);
        assertThat(TenantSession.getCurrentTenant()).isNull();
        assertThat(TenantSession.getUseDefault() || TenantSession.getNoTenant()).isFalse();

        assertThatThrownBy(() -> service.saveInTenant(new DemoItem().setCategory(category)))
                .isInstanceOf(BusinessException.class).hasMessageContaining("未获取到当前租户信息");

        // 只切换会话租户（TenantSession）时也使用租户的schema
        String byTenant = category();
        RunningProgram.context().getBean(TenantDataIsolateProvider.class).byTenantDirectly(() ->
                RunningProgram.context().getBean(DemoItemRepoProc.class).save(new DemoItem().setName("按租户").setCategory(byTenant)), 1002L);
        assertThat(count("cloudt_t002", byTenant)).isEqualTo(1);

        insertItem("cloudt", category, 1002L, null);
        assertThat(service.listOfAllTenants(category)).hasSize(2);
        assertThat(RunningProgram.context().getBean(DemoItemRepoProc.class).listByCategory(category)).hasSize(1);
    }

    @Test
    void tenantOrgIsolation() {
        ConfigurableApplicationContext context = RunningProgram.context();
        TenantOrgDataIsolateProvider provider = context.getBean(TenantOrgDataIsolateProvider.class);
        DemoItemRepoProc repoProc = context.getBean(DemoItemRepoProc.class);
        String category = category();
        long org21 = insertItem("cloudt", category, -1L, 21L);
        insertItem("cloudt", category, -1L, 22L);

        assertThat(provider.byTenantOrg(() -> repoProc.listByCategory(category), 21L)).extracting(DemoItem::getId).containsExactly(org21);
        TenantOrgContext.setTenantOrgId(22L);
        try {
            assertThat(provider.byNoTenantOrg(() -> repoProc.listByCategory(category))).hasSize(2);
            assertThat(TenantOrgContext.getTenantOrg()).isEqualTo(22L);
        } finally {
            TenantOrgContext.cleaTenantOrgId();
        }
        assertThat(TenantOrgContext.isUseTenantOrg()).isNull();
    }
}
