package example;

import static example.JpaTestSupport.inTenant;
import static example.JpaTestSupport.tenant;
import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.context.TenantSession;
import com.dradanex.boot.tenant.client.common.TenantClient;
import com.dradanex.cloudt.system.dto.SysTenantDTO;
import example.stubs.tenant.TenantServiceStub;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * TenantClient：租户服务（替身）提供的租户，缓存在Redis及本地，会话租户
 */
class TenantClientTest {

    private static final String REDIS_KEY = "cloudt_example:tenant_default:cloudt_tenant:all";

    @Test
    void tenantsFromServiceAreCached() {
        ConfigurableApplicationContext context = RunningProgram.context();
        StringRedisTemplate redis = new StringRedisTemplate(context.getBean(StringRedisTemplate.class).getConnectionFactory());
        redis.afterPropertiesSet();
        TenantServiceStub service = context.getBean(TenantServiceStub.class);
        TenantClient.clearCache();
        assertThat(redis.hasKey(REDIS_KEY)).isFalse();

        assertThat(TenantClient.getTenant(1001L).getTenantCode()).isEqualTo("t001");
        assertThat(TenantClient.getTenant("t002").getId()).isEqualTo(1002L);
        assertThat(TenantClient.getAllTenants()).extracting(SysTenantDTO::getTenantCode).contains("t001", "t002");
        assertThat(redis.hasKey(REDIS_KEY)).isTrue();

        SysTenantDTO added = new SysTenantDTO();
        added.setId(1003L);
        added.setTenantCode("t003");
        service.addTenant(added);
        try {
            assertThat(TenantClient.getTenant("t003")).isNull();
            TenantClient.clearCache();
            assertThat(TenantClient.getTenant("t003").getId()).isEqualTo(1003L);
        } finally {
            service.getTenants().removeIf(t -> t.getId() == 1003L);
            TenantClient.clearCache();
        }
    }

    @Test
    void sessionTenantFollowsTenantSession() {
        RunningProgram.context();
        assertThat(TenantClient.getSessionTenant()).isNull();
        inTenant("t001", () -> {
            assertThat(TenantClient.getSessionTenant().getTenantCode()).isEqualTo("t001");
            TenantSession.setCurrentTenant(tenant("t002"));
            try {
                assertThat(TenantClient.getSessionTenant().getTenantCode()).isEqualTo("t002");
                assertThat(TenantClient.getCurrentTenant().getTenantCode()).isEqualTo("t001");
                TenantSession.setUseDefault();
                assertThat(TenantClient.getSessionTenant()).isNull();
            } finally {
                TenantSession.clearUseDefault();
                TenantSession.clearCurrentTenant();
            }
            return null;
        });
    }

    @Test
    void loadingTenantsKeepsNoTenantFlag() {
        RunningProgram.context();
        TenantClient.clearCache();
        TenantSession.setNoTenant();
        try {
            assertThat(TenantClient.getTenant(1002L)).isNotNull();
            assertThat(TenantSession.getNoTenant()).isTrue();
        } finally {
            TenantSession.clearNoTenant();
        }
    }
}
