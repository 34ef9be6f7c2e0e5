package example.stubs.tenant;

import com.dradanex.boot.tenant.client.support.TenantProviderService;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 替身：租户服务（cloudt-system 的租户管理）。
 * <p>
 * 保留配置（stubs.tenant-service.tenants）及调用{@link #addTenant(SysTenantDTO)}给定的租户，按{@link TenantProviderService}应答。
 */
@Component
@ConfigurationProperties(prefix = "stubs.tenant-service")
public class TenantServiceStub implements TenantProviderService {

    private final List<SysTenantDTO> tenants = new CopyOnWriteArrayList<>();

    @Override
    public ApiResult<List<SysTenantDTO>> allTenants() {
        return ApiResult.ok(new ArrayList<>(tenants));
    }

    public void addTenant(SysTenantDTO tenant) {
        tenants.removeIf(t -> t.getId().equals(tenant.getId()));
        tenants.add(tenant);
    }

    public List<SysTenantDTO> getTenants() {
        return tenants;
    }

    public void setTenants(List<SysTenantDTO> tenants) {
        this.tenants.clear();
        this.tenants.addAll(tenants);
    }
}
