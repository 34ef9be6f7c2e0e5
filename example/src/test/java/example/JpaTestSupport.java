package example;

import com.dradanex.boot.auth.CommonAuthenticationToken;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.provider.IdFactory;
import com.dradanex.boot.tenant.client.common.TenantClient;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysTenantDTO;
import com.dradanex.cloudt.system.vo.SysUserDTO;

import java.util.List;
import java.util.function.Supplier;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * JPA与租户测试的公共操作：以用户或在租户中执行，直接读写示例表
 */
final class JpaTestSupport {

    private JpaTestSupport() {
    }

    static GeneralUserDetails user(long userId, String prettyName, Long tenantOrgId, SysTenantDTO tenant) {
        SysUserDTO user = new SysUserDTO();
        user.setId(userId);
        user.setUsername("user" + userId);
        user.setPrettyName(prettyName);
        user.setTenantOrgId(tenantOrgId);
        user.setSysTenantVO(tenant);
        return new GeneralUserDetails(user);
    }

    static <T> T asUser(GeneralUserDetails user, Supplier<T> action) {
        SecurityContextHolder.getContext().setAuthentication(new CommonAuthenticationToken(null, user, List.of()));
        try {
            return action.get();
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    static SysTenantDTO tenant(String code) {
        RunningProgram.context();
        return TenantClient.getTenant(code);
    }

    static <T> T inTenant(String code, Supplier<T> action) {
        TenantContextHolder.setCurrentTenant(tenant(code));
        try {
            return action.get();
        } finally {
            TenantContextHolder.clearCurrentTenant();
        }
    }

    static JdbcTemplate jdbc() {
        return RunningProgram.context().getBean(JdbcTemplate.class);
    }

    static long insertItem(String schema, String category, long tenantId, Long tenantOrgId) {
        long id = IdFactory.generateLong();
        jdbc().update("insert into " + schema + ".demo_item(id, name, category, tenant_id, tenant_org_id, delete_flag) values (?, ?, ?, ?, ?, 0)",
                id, "物品" + id, category, tenantId, tenantOrgId);
        return id;
    }

    static int count(String schema, String category) {
        return jdbc().queryForObject("select count(*) from " + schema + ".demo_item where category = ?", Integer.class, category);
    }

    static String category() {
        return "c" + System.nanoTime();
    }
}
