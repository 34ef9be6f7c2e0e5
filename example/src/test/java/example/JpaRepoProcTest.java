package example;

import static example.JpaTestSupport.category;
import static example.JpaTestSupport.jdbc;
import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.provider.IdFactory;
import com.dradanex.cloudt.common.base.PagingVO;
import example.jpa.DemoItem;
import example.jpa.DemoItemRepoProc;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * BaseRepoProc：批量保存（IdFactory的ID）、逻辑删除、分页、忽略空条件
 */
class JpaRepoProcTest {

    @Test
    void saveDeleteFlagAndPage() {
        DemoItemRepoProc repoProc = RunningProgram.context().getBean(DemoItemRepoProc.class);
        String category = category();
        List<DemoItem> saved = repoProc.save(IntStream.rangeClosed(1, 5)
                .mapToObj(i -> new DemoItem().setName("物品" + i).setCategory(category)).collect(Collectors.toList()));
        List<Long> ids = saved.stream().map(DemoItem::getId).collect(Collectors.toList());
        assertThat(ids).doesNotContainNull().doesNotHaveDuplicates().allMatch(id -> id < IdFactory.generateLong());

        assertThat(repoProc.updateDeleteFlag(ids.subList(0, 2))).isEqualTo(2);
        assertThat(jdbc().queryForList("select delete_flag from demo_item where category = ? order by name", Integer.class, category))
                .containsExactly(1, 1, 0, 0, 0);

        // 逻辑删除只写标记：BaseModel的@Where在@MappedSuperclass上，Hibernate 5.6不继承它，查询需自行排除已删除的
        PagingVO<DemoItem> page = repoProc.page(category, "", 1, 2);
        assertThat(page.getTotal()).isEqualTo(5);
        assertThat(page.getRecords()).extracting(DemoItem::getName).containsExactly("物品3", "物品4");
        assertThat(repoProc.page(category, "物品4", 0, 10).getRecords()).extracting(DemoItem::getName).containsExactly("物品4");
        assertThat(repoProc.page(category, "无", 0, 10).getTotal()).isZero();
        assertThat(repoProc.removeDeleteFlag(ids.get(0))).isOne();
        assertThat(jdbc().queryForObject("select delete_flag from demo_item where id = ?", Integer.class, ids.get(0))).isZero();
    }
}
