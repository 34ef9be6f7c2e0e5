package example;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.dradanex.boot.provider.TenantDataIsolateProvider;
import com.dradanex.boot.tenant.client.TenantClientProperties;
import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;
import example.datasecurity.DpNote;
import example.datasecurity.DpNoteMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * MyBatis-Plus：主键、JSON的Map字段、分页、逻辑删除、审计字段、租户字段隔离
 */
class MybatisPlusTest {

    private final DpNoteMapper mapper = RunningProgram.context().getBean(DpNoteMapper.class);
    private final JdbcTemplate jdbc = RunningProgram.context().getBean(JdbcTemplate.class);

    @Test
    void idsJsonMapsPagingLogicDeleteAndAuditFields() {
        String region = "MP" + System.nanoTime() % 100000;
        List<DpNote> notes = List.of(note(region, "a"), note(region, "b"), note(region, "c"));
        notes.forEach(mapper::insert);
        DpNote first = notes.get(0);
        DpNote last = notes.get(2);

        // 主键来自IdFactory（雪花算法），Map存为JSON，创建时间自动填充
        assertThat(first.getId()).isGreaterThan(1L << 32);
        DpNote loaded = mapper.selectById(first.getId());
        assertThat(loaded.getAttrs()).isEqualTo(Map.of("k", "v", "n", 1));
        assertThat(loaded.getCreateTime()).isNotNull();
        assertThat(jdbc.queryForObject("select attrs from dp_note where id = ?", String.class, first.getId())).contains("\"k\":\"v\"");

        Page<DpNote> page = mapper.selectPage(new Page<>(1, 2), new QueryWrapper<DpNote>().eq("region", region).orderByAsc("id"));
        assertThat(page.getTotal()).isEqualTo(3);
        assertThat(page.getRecords()).extracting(DpNote::getTitle).containsExactly("a", "b");

        // 逻辑删除；自写的update不修改已删除的记录，并填充修改时间
        mapper.deleteById(last.getId());
        assertThat(jdbc.queryForObject("select delete_flag from dp_note where id = ?", Integer.class, last.getId())).isEqualTo(1);
        assertThat(mapper.selectById(last.getId())).isNull();
        assertThat(mapper.rename(last.getId(), "renamed")).isZero();
        jdbc.update("update dp_note set modify_time = null where id = ?", first.getId());
        assertThat(mapper.rename(first.getId(), "renamed")).isEqualTo(1);
        assertThat(jdbc.queryForObject("select modify_time is not null from dp_note where id = ?", Boolean.class, first.getId())).isTrue();
        // 没有实体的表
        DataPermissionFixture.seed();
        assertThat(mapper.renameDocument(1L, "d1")).isEqualTo(1);
    }

    @Test
    void tenantIdConditionIsAddedWhenIsolatedByField() {
        jdbc.update("insert into dp_note(id, title, region, tenant_id, delete_flag) values (201, 'f0', 'FIELD', -1, 0), "
                + "(202, 'f1', 'FIELD', 1001, 0) on conflict (id) do nothing");
        QueryWrapper<DpNote> wrapper = new QueryWrapper<DpNote>().eq("region", "FIELD").orderByAsc("id");
        TenantClientProperties properties = RunningProgram.context().getBean(TenantClientProperties.class);
        TenantIsolateStrategy original = properties.getIsolateStrategy();
        assertThat(mapper.selectList(wrapper)).hasSize(2);
        properties.setIsolateStrategy(TenantIsolateStrategy.FIELD);
        try {
            assertThat(mapper.selectList(wrapper)).extracting(DpNote::getTitle).containsExactly("f0");
            TenantDataIsolateProvider isolate = RunningProgram.context().getBean(TenantDataIsolateProvider.class);
            assertThat(isolate.byTenantDirectly(() -> mapper.selectList(wrapper), 1001L)).extracting(DpNote::getTitle).containsExactly("f1");
        } finally {
            properties.setIsolateStrategy(original);
        }
    }

    private static DpNote note(String region, String title) {
        DpNote note = new DpNote();
        note.setRegion(region);
        note.setTitle(title);
        note.setAttrs(Map.of("k", "v", "n", 1));
        return note;
    }
}
