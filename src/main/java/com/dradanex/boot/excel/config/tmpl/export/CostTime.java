package com.dradanex.boot.excel.config.tmpl.export;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 分阶段的耗时统计
 * <p>
 * 每个阶段可多次开始、结束，耗时累加
 */
public class CostTime {

    private final Map<String, Stage> stages = new LinkedHashMap<>();

    /**
     * 获取（或创建）阶段
     *
     * @param name 阶段名称
     * @return 阶段
     */
    protected Stage stage(String name) {
        return stages.computeIfAbsent(name, k -> new Stage());
    }

    /**
     * 简短的耗时摘要
     *
     * @return 形如“准备:12ms, 查询数据:30ms”
     */
    public String shortSummary() {
        return stages.entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue().getMillis() + "ms")
                .collect(Collectors.joining(", "));
    }

    /**
     * 一个阶段的耗时
     */
    public static class Stage {
        private long totalNanos;
        private long startNanos = -1;

        /**
         * 开始计时
         */
        public synchronized void start() {
            startNanos = System.nanoTime();
        }

        /**
         * 结束计时，累加耗时；未开始时忽略
         */
        public synchronized void stop() {
            if (startNanos >= 0) {
                totalNanos += System.nanoTime() - startNanos;
                startNanos = -1;
            }
        }

        /**
         * @return 累计耗时（毫秒）
         */
        public synchronized long getMillis() {
            return totalNanos / 1_000_000;
        }
    }
}
