package example.jpa;

import com.dradanex.cloudt.core.annotation.TenantTransaction;
import com.dradanex.cloudt.core.annotation.common.TenantIsolateType;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 在指定的租户环境中读写示例实体（@TenantTransaction）
 */
@Service
public class DemoTenantItemService {

    private final DemoItemRepoProc repoProc;

    public DemoTenantItemService(DemoItemRepoProc repoProc) {
        this.repoProc = repoProc;
    }

    /**
     * 在当前租户中保存，无当前租户时失败
     */
    @TenantTransaction(tenantRequired = true)
    public DemoItem saveInTenant(DemoItem item) {
        return repoProc.save(item);
    }

    /**
     * 在默认租户中保存
     */
    @TenantTransaction(isolateType = TenantIsolateType.DEFAULT)
    public DemoItem saveInDefault(DemoItem item) {
        return repoProc.save(item);
    }

    /**
     * 不区分租户查询
     */
    @TenantTransaction(isolateType = TenantIsolateType.NONE)
    public List<DemoItem> listOfAllTenants(String category) {
        return repoProc.listByCategory(category);
    }
}
