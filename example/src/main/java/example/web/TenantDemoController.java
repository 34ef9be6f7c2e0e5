package example.web;

import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 请求的租户及其数据库
 */
@RestController
@RequestMapping("/demo")
public class TenantDemoController {

    private final JdbcTemplate jdbcTemplate;

    public TenantDemoController(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 请求的当前租户编码，无租户时为空
     */
    @GetMapping("/tenant/current")
    public ApiResult<String> currentTenant() {
        SysTenantDTO tenant = TenantContextHolder.getCurrentTenant();
        return ApiResult.ok(tenant == null ? null : tenant.getTenantCode());
    }

    /**
     * 请求所用的数据库
     */
    @GetMapping("/datasource/current")
    public ApiResult<String> currentDatabase() {
        return ApiResult.ok(jdbcTemplate.queryForObject("select current_database()", String.class));
    }
}
