package example;

import static example.JpaTestSupport.asUser;
import static example.JpaTestSupport.category;
import static example.JpaTestSupport.insertItem;
import static example.JpaTestSupport.user;
import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.context.TenantOrgContext;
import example.jpa.DemoItem;
import example.jpa.DemoItemRepoProc;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 每个会话的实体过滤：租户（无租户时为默认租户-1）、租户组织（TenantOrgContext，其次为用户的）
 */
class JpaEntityFilterTest {

    @Test
    void sessionsFilterByTenantAndTenantOrg() {
        DemoItemRepoProc repoProc = RunningProgram.context().getBean(DemoItemRepoProc.class);
        String category = category();
        long org11 = insertItem("cloudt", category, -1L, 11L);
        long org12 = insertItem("cloudt", category, -1L, 12L);
        insertItem("cloudt", category, 1001L, 11L);

        assertThat(ids(repoProc.listByCategory(category))).containsExactlyInAnyOrder(org11, org12);
        TenantOrgContext.setTenantOrgId(11L);
        try {
            assertThat(ids(repoProc.listByCategory(category))).containsExactly(org11);
        } finally {
            TenantOrgContext.cleaTenantOrgId();
        }
        assertThat(asUser(user(401L, "组织用户", 12L, null), () -> ids(repoProc.listByCategory(category)))).containsExactly(org12);
    }

    private static List<Long> ids(List<DemoItem> items) {
        return items.stream().map(DemoItem::getId).toList();
    }
}
