package example;

import static example.JpaTestSupport.jdbc;
import static org.assertj.core.api.Assertions.assertThat;

import example.jpa.DemoCategory;
import example.jpa.DemoCategoryRepoProc;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * BaseTreeRepoProc：左右值树在新增、移动、移除时的左右值与深度，树查询
 */
class JpaTreeTest {

    @Test
    void nestedSetKeptOnAddMoveAndRemove() {
        DemoCategoryRepoProc repoProc = RunningProgram.context().getBean(DemoCategoryRepoProc.class);
        DemoCategory root = add(repoProc, "根", -1L);
        DemoCategory a = add(repoProc, "A", root.getId());
        DemoCategory b = add(repoProc, "B", root.getId());
        DemoCategory c = add(repoProc, "C", a.getId());
        assertThat(tree(root)).isEqualTo(Map.of("根", "1,8,1", "A", "2,5,2", "C", "3,4,3", "B", "6,7,2"));
        assertThat(repoProc.getChildrenIdByPid(root.getId())).containsExactlyInAnyOrder(a.getId(), b.getId(), c.getId());
        assertThat(repoProc.isChildNode(c.getId(), root.getId())).isTrue();

        // 叶子节点C移到B下
        repoProc.saveTreeNode(repoProc.get(c.getId()), b.getId(), (Long) null);
        assertThat(tree(root)).isEqualTo(Map.of("根", "1,8,1", "A", "2,3,2", "B", "4,7,2", "C", "5,6,3"));

        repoProc.removeTreeNode(repoProc.get(c.getId()));
        assertThat(tree(root)).isEqualTo(Map.of("根", "1,6,1", "A", "2,3,2", "B", "4,5,2"));
        List<DemoCategory> nodes = repoProc.getTree(root.getId(), null, null, null);
        assertThat(nodes).extracting(DemoCategory::getName).containsExactlyInAnyOrder("根", "A", "B");

        // 带子节点的B移到A下，子节点随之移动
        add(repoProc, "D", b.getId());
        repoProc.saveTreeNode(repoProc.get(b.getId()), a.getId(), (Long) null);
        assertThat(tree(root)).isEqualTo(Map.of("根", "1,8,1", "A", "2,7,2", "B", "3,6,3", "D", "4,5,4"));
    }

    private static DemoCategory add(DemoCategoryRepoProc repoProc, String name, Long parentId) {
        DemoCategory node = repoProc.save(new DemoCategory().setName(name));
        repoProc.saveTreeNode(node, parentId, (Long) null);
        return node;
    }

    private static Map<String, String> tree(DemoCategory root) {
        return jdbc().queryForList("select name, lft, rgt, depth from demo_category where root_id = ?", root.getId()).stream()
                .collect(Collectors.toMap(r -> (String) r.get("name"), r -> r.get("lft") + "," + r.get("rgt") + "," + r.get("depth")));
    }
}
