package example;

import com.dradanex.boot.spi.TenantContextSpi;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 记录租户上下文回调，由ServiceLoader加载
 */
public class RecordingTenantContextSpi implements TenantContextSpi {

    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    @Override
    public void onSetTenant(SysTenantDTO tenant) {
        EVENTS.add("set:" + tenant.getTenantCode());
    }

    @Override
    public void onClearTenant(SysTenantDTO tenant) {
        EVENTS.add("clear:" + tenant.getTenantCode());
    }
}
