package example;

import static example.JpaTestSupport.asUser;
import static example.JpaTestSupport.category;
import static example.JpaTestSupport.jdbc;
import static example.JpaTestSupport.user;
import static org.assertj.core.api.Assertions.assertThat;

import example.jpa.DemoItem;
import example.jpa.DemoItemRepoProc;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 保存时的审计（CustomAuditHandler）：创建人、修改人、租户，@PartitionField
 */
class JpaAuditTest {

    @Test
    void saveFillsAuditFieldsAndPartition() {
        DemoItemRepoProc repoProc = RunningProgram.context().getBean(DemoItemRepoProc.class);
        DemoItem item = asUser(user(501L, "创建员", 31L, null),
                () -> repoProc.save(new DemoItem().setName("审计").setCategory(category())));
        Map<String, Object> created = jdbc().queryForMap("select * from demo_item where id = ?", item.getId());
        assertThat(created).containsEntry("create_user_id", 501L).containsEntry("creator", "创建员")
                .containsEntry("modify_user_id", 501L).containsEntry("tenant_id", -1L).containsEntry("tenant_org_id", 31L)
                .containsEntry("partition_month", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM")));
        assertThat(created.get("create_time")).isNotNull();

        DemoItem loaded = repoProc.get(item.getId());
        loaded.setName("审计2");
        asUser(user(502L, "修改员", 31L, null), () -> repoProc.save(loaded));
        assertThat(jdbc().queryForMap("select name, create_user_id, creator, modify_user_id, updater from demo_item where id = ?", item.getId()))
                .containsEntry("name", "审计2").containsEntry("create_user_id", 501L).containsEntry("creator", "创建员")
                .containsEntry("modify_user_id", 502L).containsEntry("updater", "修改员");
    }
}
