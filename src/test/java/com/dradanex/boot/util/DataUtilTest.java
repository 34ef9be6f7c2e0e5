package com.dradanex.boot.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.cloudt.context.util.DesensitizeUtil;
import com.dradanex.cloudt.context.util.TreeDataUtil;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * 数据处理工具
 */
class DataUtilTest {

    @Test
    void splitterCutsPagesIntoShards() {
        List<String> events = consume(null, null, 7, 3);
        // 7条数据按每页3条读取，每批4条
        assertThat(events).containsExactly("init0", "consume3", "consume1", "finish0",
                "init1", "consume2", "consume1", "finish1", "done7");
    }

    @Test
    void splitterForwardKeepsMasterTogether() {
        // 数据的master为 i/3：0,0,0,1,1,1,2
        List<String> events = consume(i -> String.valueOf(i / 3), DataSplitterUtil.PaddingMode.FORWARD, 7, 7);
        // 第一批填满4条后，同一master（1）的数据并入当前批次
        assertThat(events).containsExactly("init0", "consume4", "consume2", "finish0",
                "init1", "consume1", "finish1", "done7");
    }

    @Test
    void splitterBackwardLeavesSplitMasterToNextShard() {
        List<String> events = consume(i -> String.valueOf(i / 3), DataSplitterUtil.PaddingMode.BACKWARD, 7, 7);
        assertThat(events).containsExactly("init0", "consume3", "finish0",
                "init1", "consume4", "finish1", "done7");
    }

    private List<String> consume(java.util.function.Function<Integer, String> master, DataSplitterUtil.PaddingMode mode,
                                 int total, int pageSize) {
        List<Integer> data = IntStream.range(0, total).boxed().collect(Collectors.toList());
        List<String> events = new ArrayList<>();
        new DataSplitterUtil<Integer>(page -> {
            int from = (page - 1) * pageSize;
            return from >= total ? List.of() : data.subList(from, Math.min(total, from + pageSize));
        }, 4, master, mode).consume(new DataSplitterUtil.SplitterListener<>() {
            @Override
            public void onShardInitialize(int shardIndex) {
                events.add("init" + shardIndex);
            }

            @Override
            public void onShardFinish(int shardIndex) {
                events.add("finish" + shardIndex);
            }

            @Override
            public void onFinish(long count) {
                events.add("done" + count);
            }

            @Override
            public void onConsume(List<Integer> datas) {
                events.add("consume" + datas.size());
            }
        });
        return events;
    }

    @Test
    void treeFromList() {
        List<Node> nodes = List.of(new Node(3, 1), new Node(1, 0), new Node(2, 1), new Node(4, 3), new Node(5, 0));
        TreeDataUtil<Node> tree = new TreeDataUtil<>(nodes, n -> n.id, n -> n.parentId, (n, children) -> n.children = children,
                java.util.Comparator.comparingLong(n -> n.id));

        List<?> roots = tree.getRoots();
        assertThat(roots).extracting(n -> ((Node) n).id).containsExactly(1L, 5L);
        Node first = (Node) roots.get(0);
        assertThat(first.children).extracting(n -> n.id).containsExactly(2L, 3L);
        assertThat(first.children.get(1).children).extracting(n -> n.id).containsExactly(4L);
    }

    static class Node {
        final long id;
        final long parentId;
        List<Node> children;

        Node(long id, long parentId) {
            this.id = id;
            this.parentId = parentId;
        }
    }

    @Test
    void desensitize() {
        assertThat(DesensitizeUtil.mobile("13812345678")).isEqualTo("138****5678");
        assertThat(DesensitizeUtil.email("zhangsan@example.com")).isEqualTo("zha*****@example.com");
        assertThat(DesensitizeUtil.idCard("110101199001011234")).isEqualTo("110***********1234");
        assertThat(DesensitizeUtil.bankCard("6222020200112233")).isEqualTo("6222********2233");
        assertThat(DesensitizeUtil.username("张三丰")).isEqualTo("张*丰");
        assertThat(DesensitizeUtil.username("张三")).isEqualTo("张*");
        assertThat(DesensitizeUtil.mobile("1234")).isEqualTo("1**4");
    }

    @Test
    void datetimeInUtc8() {
        LocalDateTime time = LocalDateTime.of(2026, 12, 10, 8, 0, 0);
        assertThat(DatetimeUtil.toMillis(time)).isEqualTo(1796860800000L);
        assertThat(DatetimeUtil.date2LocalDateTime(DatetimeUtil.localDateTime2Date(time))).isEqualTo(time);
        assertThat(DatetimeUtil.toStr(time)).isEqualTo("2026-12-10 08:00:00");
        assertThat(DatetimeUtil.parseLocalDateTime("2026-12-10 08:00:00")).isEqualTo(time);
        // 跨零点的时间范围
        assertThat(DatetimeUtil.isInRange(LocalTime.of(23, 30), LocalTime.of(22, 0), LocalTime.of(6, 0))).isTrue();
        assertThat(DatetimeUtil.isInRange(LocalTime.of(12, 0), LocalTime.of(22, 0), LocalTime.of(6, 0))).isFalse();
        assertThat(DatetimeUtil.isInRange(LocalTime.of(12, 0), LocalTime.of(9, 0), LocalTime.of(18, 0))).isTrue();
    }
}
