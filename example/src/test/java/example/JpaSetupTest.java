package example;

import static example.JpaTestSupport.asUser;
import static example.JpaTestSupport.category;
import static example.JpaTestSupport.jdbc;
import static example.JpaTestSupport.user;
import static org.assertj.core.api.Assertions.assertThat;

import com.blazebit.persistence.CriteriaBuilderFactory;
import com.dradanex.boot.jpa.support.dialect.CustomPostgreSQL10Dialect;
import com.dradanex.boot.jpa.util.DatabaseDialectDetector;
import example.jpa.DemoItem;
import example.jpa.DemoItemRepoProc;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * JPA配置：PostgreSQL自定义方言（JSON函数）、批量设置、Blaze，jpaQueryFactory.update写入修改人与修改时间
 */
class JpaSetupTest {

    @Test
    void hibernateUsesCustomDialectAndBatchSettings() {
        ConfigurableApplicationContext context = RunningProgram.context();
        Map<String, Object> properties = context.getBean(EntityManagerFactory.class).getProperties();

        assertThat(properties).containsEntry("hibernate.dialect", CustomPostgreSQL10Dialect.class.getName())
                .containsEntry("hibernate.order_inserts", "true").containsEntry("hibernate.order_updates", "true");
        assertThat(properties.get("hibernate.jdbc.batch_size")).hasToString("200");
        assertThat(context.getBean(CriteriaBuilderFactory.class)).isNotNull();
        assertThat(context.getBean(DatabaseDialectDetector.class)).isNotNull();
    }

    @Test
    void jsonFunctionInJpqlAndAuditedUpdate() {
        DemoItemRepoProc repoProc = RunningProgram.context().getBean(DemoItemRepoProc.class);
        String category = category();
        List<DemoItem> items = repoProc.save(List.of(
                new DemoItem().setName("红").setCategory(category).setAttrs("{\"color\": \"red\"}"),
                new DemoItem().setName("蓝").setCategory(category).setAttrs("{\"color\": \"blue\"}")));
        assertThat(repoProc.namesByAttr(category, "color", "red")).containsExactly("红");

        long id = items.get(0).getId();
        assertThat(asUser(user(301L, "修改员", null, null), () -> repoProc.rename(id, "深红"))).isEqualTo(1);
        Map<String, Object> row = jdbc().queryForMap("select name, modify_user_id, updater, modify_time from demo_item where id = ?", id);
        assertThat(row).containsEntry("name", "深红").containsEntry("modify_user_id", 301L).containsEntry("updater", "修改员");
        assertThat(row.get("modify_time")).isNotNull();
    }
}
