/*
 * Pulls records page by page from a producer function, called with 1, 2, 3 and so on until it
 * returns an empty or null list, and hands them to a SplitterListener in shards of about shardSize
 * records. Each shard is opened by onShardInitialize, filled by one or more onConsume calls and
 * closed by onShardFinish, and onFinish reports the total once the data runs out. NOOP and
 * BACKWARD share one loop that asks a strategy function how many records to take when a page
 * overflows the shard, while FORWARD has its own loop. Counters live in AtomicInteger locals that
 * the apply helpers read by value and write back through setter method references.
 */
package com.dradanex.boot.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

/**
 * 数据分割处理工具类（分批查询）
 *
 * @param <T> 分割数据类型
 */
public class DataSplitterUtil<T> {

    /**
     * Receives the 1-based query count; in FORWARD mode it is called again only after the records
     * left over from the previous page are used up.
     */
    private final Function<Integer, List<T>> dataProducer;

    /**
     * Target number of records per shard; FORWARD may go past it, while NOOP and BACKWARD never
     * do.
     */
    private final int shardSize;

    /**
     * 主对象标识的生成器，仅在填充模式是FORWARD或BACKWARD时有效
     */
    private final Function<T, String> shardBaseGenerator;

    /**
     * Never null after construction; an explicit mode wins over the default, but consume still
     * falls back to NOOP when no master generator is set.
     */
    private final PaddingMode paddingMode;

    /**
     * With no generator and no mode, the mode resolves to NOOP.
     */
    public DataSplitterUtil(@NotNull Function<Integer, List<T>> dataProducer, int shardSize) {
        this(dataProducer, shardSize, null, null);
    }

    /**
     * A non-null generator makes the mode default to FORWARD; a null one yields NOOP.
     */
    public DataSplitterUtil(@NotNull Function<Integer, List<T>> dataProducer, int shardSize, Function<T, String> masterGenerator) {
        this(dataProducer, shardSize, masterGenerator, null);
    }

    /**
     * 数据分割工具类构造器，用于将数据进行分割，以便于进行分批处理
     * <p>
     * 一般情况，仅提供dataProducer和shardSize两个参数即可，采用NOOP（无操作，直接截取分批处理的模式）模式
     * 如果需要保证同一主对象的数据在同一批次中处理时，则可采用PADDING填充模式，
     * 填充需要提供masterGenerator，以标识对应数据的主对象
     *
     * @param dataProducer    数据生产者，入参为查询次数（从1开始）
     * @param shardSize       分片大小
     * @param masterGenerator 数据主对象标识的生成器
     * @param paddingMode     PADDING模式
     */
    public DataSplitterUtil(@NotNull Function<Integer, List<T>> dataProducer, int shardSize, Function<T, String> masterGenerator, PaddingMode paddingMode) {
        // The fields are assigned before shardSize is checked, so a zero or negative size makes
        // Assert.isTrue throw from the constructor.
        this.dataProducer = dataProducer;
        this.shardSize = shardSize;
        this.shardBaseGenerator = masterGenerator;
        // 判断使用何种计算方式
        this.paddingMode = paddingMode == null
                ? (masterGenerator == null ? PaddingMode.NOOP : PaddingMode.FORWARD)
                : paddingMode;
        // 入参判断
        Assert.isTrue(shardSize > 0, "分片大小必须大于0");
    }

    /**
     * 消费数据
     *
     * @param listener listener
     */
    public void consume(@NotNull SplitterListener<T> listener) {
        // 非填充模式 或 无填充需求
        if (this.paddingMode == PaddingMode.NOOP || this.shardBaseGenerator == null) {
            // Reached for NOOP, and also for FORWARD or BACKWARD without a generator, because both
            // padding paths call shardBaseGenerator on every record.
            consumeForPaddingNoop(listener);
        } else if (paddingMode == PaddingMode.FORWARD) {
            consumeForPaddingForward(listener);
        } else if (paddingMode == PaddingMode.BACKWARD) {
            consumeForPaddingBackWard(listener);
        } else {
            // Only a mode value not matched above reaches this branch.
            throw new IllegalStateException("暂不支持的模式");
        }
    }

    /**
     * 消费数据，负责将数据交给监听器处理
     *
     * @param listener 监听器
     */
    private void consumeForPaddingNoop(SplitterListener<T> listener) {
        // 使用统一的BackWard方式，仅需要指定NOOP模式下如何判断分批中处理数据量
        consumeForBackWard(listener, (records, shardRemainingSize) -> Math.min(records.size(), shardRemainingSize));
    }

    /**
     * 消费数据，负责将数据交给监听器处理
     * <p>
     * 此模式下，每批次会先填满，之后与当前批次同一master的数据也并入当前批次，
     * 因此批次数据量可能超过shardSize
     *
     * @param listener 监听器
     */
    private void consumeForPaddingForward(SplitterListener<T> listener) {
        // 1、总数计数器 2、当前分片计数器 3、数据查询次数 4、当前分片序号
        AtomicInteger count = new AtomicInteger(0);
        AtomicInteger shardCount = new AtomicInteger(0);
        int dataQueryTimes = 0;
        AtomicInteger shardIndex = new AtomicInteger(0);

        // 循环分批任务（本批次）
        List<T> nextRecords;
        // The pre-increment makes the first producer call receive 1, matching the 1-based
        // contract.
        List<T> records = this.dataProducer.apply(++dataQueryTimes);
        // Holds the master ids already in the open shard; applyConsumeForForward clears it when a
        // new shard starts, not when the previous shard finishes.
        Set<String> currentMasterIds = new HashSet<>();
        for (; ; ) {
            // 当数据为空时，表示已消费完毕
            if (CollUtil.isEmpty(records)) {
                // 判断如果当前存在正在分批的，则通知分批完成
                if (shardCount.get() > 0) {
                    // A shard filled to exactly shardSize by whole pages is still open here,
                    // because FORWARD closes shards only at the overflow step below, so it is
                    // closed before onFinish.
                    listener.onShardFinish(shardIndex.get());
                }
                // 所有分批均已处理完成，通知全部完成
                listener.onFinish(count.get());
                break;
            }

            // 如果当前分批仍可使用更多数量，则默认直接处理，结束此循环，重新拉取数据
            if (shardCount.get() + records.size() <= this.shardSize) {
                // A page that fits goes in whole, and the shard stays open even when this makes it
                // exactly full, so records of the next page whose master id is already in the
                // shard can still join it.
                applyConsumeForForward(records, count.get(), shardIndex.get(), shardCount.get(), listener,
                        count::set, shardIndex::set, shardCount::set, currentMasterIds);
                records = this.dataProducer.apply(++dataQueryTimes);
                continue;
            }

            // 当前批次仍有空位时，先填满当前批次
            if (this.shardSize > shardCount.get()) {
                // Example: with shardSize 10, shardCount 6 and a page of 8, the first 4 records
                // fill the shard and the other 4 are checked against the master ids of those 10.
                // When shardCount already equals shardSize, this step is skipped and the whole
                // page is checked.
                List<T> recordsTemp = records.subList(0, this.shardSize - shardCount.get());
                records = records.subList(this.shardSize - shardCount.get(), records.size());
                applyConsumeForForward(recordsTemp, count.get(), shardIndex.get(), shardCount.get(), listener,
                        count::set, shardIndex::set, shardCount::set, currentMasterIds);
            }

            // 剩余数据中与当前批次同一master的并入当前批次，其余数据留给下一批次
            List<T> recordsPrev = new ArrayList<>(records.size());
            List<T> recordsNext = new ArrayList<>(records.size());
            // Only the remainder of the current page is scanned, so same-master records in later
            // pages land in later shards.
            for (T record : records) {
                // 判断记录是否属于本批次
                String masterId = shardBaseGenerator.apply(record);
                if (currentMasterIds.contains(masterId)) {
                    // 如果属于本批次，直接加入预添加列表
                    recordsPrev.add(record);
                } else {
                    // 如果不属于本批次，放入下批次（下次分批时会优先使用）
                    recordsNext.add(record);
                }
            }

            // 填充当前批次
            if (!recordsPrev.isEmpty()) {
                // This pushes the shard past shardSize, and no onShardInitialize is sent because
                // shardCount is non-zero here.
                applyConsumeForForward(recordsPrev, count.get(), shardIndex.get(), shardCount.get(), listener,
                        count::set, shardIndex::set, shardCount::set, currentMasterIds);
            }

            // 结束当前批次
            listener.onShardFinish(shardIndex.get());

            // 更新下批次属性
            shardCount.set(0);
            // shardCount is reset here because applyConsumeForForward never closes a shard itself.
            shardIndex.incrementAndGet();
            // Leftover records go through the loop again as if they were a new page, and the
            // producer is queried only when none remain; a leftover list larger than shardSize is
            // split again on the next pass.
            nextRecords = recordsNext.isEmpty() ? this.dataProducer.apply(++dataQueryTimes) : recordsNext;
            records = nextRecords;
        }
    }

    /**
     * 消费数据，负责将数据交给监听器处理
     * <p>
     * 此模式下，只会填充不会超过指定数量的数据并且尽可能多的主单元数据，此情况下可能会出现比较小的分批（不足数量）
     *
     * @param listener 监听器
     */
    private void consumeForPaddingBackWard(SplitterListener<T> listener) {
        // Takes only whole runs of the same master id that fit in the remaining space. Example:
        // with 5 slots, ids A,A,B,B,B,C give runs of 2, 3 and 1, so 5 records are taken; runs of 2
        // and 4 give 2; a first run longer than the space gives 0.
        consumeForBackWard(listener, (records, shardRemainingSize) -> {
            if (shardRemainingSize <= 0) {
                return 0;
            }
            List<List<T>> dataGroupList = new ArrayList<>();
            List<T> tempGroupList = null;
            String lastMasterId = null;
            for (T data : records) {
                // 如果是新的分组，则新建分组并记录本次分组的masterId
                String masterId = shardBaseGenerator.apply(data);
                // Runs are built only from adjacent records, so one id split by another id forms
                // two separate runs. Because equals is called on the generated id, the generator
                // must not return null in this mode.
                if (!masterId.equals(lastMasterId)) {
                    if (tempGroupList != null) {
                        dataGroupList.add(tempGroupList);
                    }
                    tempGroupList = new ArrayList<>();
                    lastMasterId = masterId;
                }
                tempGroupList.add(data);
            }
            // The last run is added after the loop; it is non-null because this strategy only runs
            // on a non-empty page.
            dataGroupList.add(tempGroupList);

            // 遍历所有Master的组，累计到超过本批次剩余容量为止
            int size = 0;
            for (List<T> data : dataGroupList) {
                // Stops at the first run that does not fit instead of skipping ahead to smaller
                // runs, which keeps records in order.
                if (size + data.size() > shardRemainingSize) {
                    return size;
                } else {
                    size += data.size();
                }
            }
            return size;
        });
    }

    /**
     * 消费数据，负责将数据交给监听器处理
     * <p>
     * 此工具方法主要是提供给处理BackWard和NOOP使用，本批次放不下全部数据时的消费量由调用侧判断
     *
     * @param listener   监听器
     * @param tryConsume 在填充不满的情况下，判断当前数据的消费量
     */
    private void consumeForBackWard(SplitterListener<T> listener, BiFunction<List<T>, Integer, Integer> tryConsume) {
        // 1、总数计数器 2、当前分片计数器 3、数据查询次数 4、当前分片序号
        AtomicInteger count = new AtomicInteger(0);
        AtomicInteger shardCount = new AtomicInteger(0);
        int dataQueryTimes = 0;
        AtomicInteger shardIndex = new AtomicInteger(0);

        // 循环分批任务（本批次）
        List<T> records = this.dataProducer.apply(++dataQueryTimes);
        for (; ; ) {
            // 当数据为空时，表示已消费完毕
            if (CollUtil.isEmpty(records)) {
                // 判断如果当前存在正在分批的，则通知分批完成
                if (shardCount.get() > 0) {
                    listener.onShardFinish(shardIndex.get());
                }
                // 所有分批均已处理完成，通知全部完成
                listener.onFinish(count.get());
                break;
            }

            // 如果当前分批仍可使用更多数量，则默认直接处理，结束此循环，重新拉取数据
            if (shardCount.get() + records.size() <= this.shardSize) {
                applyConsumeForBackward(records, count.get(), shardIndex.get(), shardCount.get(), listener,
                        count::set, shardIndex::set, shardCount::set);
                records = this.dataProducer.apply(++dataQueryTimes);
                continue;
            }

            // 如果计算的消费量小于1，则结束当前批次，在新批次中重新处理（单组数据超过批次容量时，按批次容量拆分）
            int consumeSize = tryConsume.apply(records, this.shardSize - shardCount.get());
            // A result of 0 on an empty shard means a single run is larger than a whole shard, so
            // the run is cut at shardSize and the loop keeps moving forward.
            if (consumeSize < 1 && shardCount.get() == 0) {
                consumeSize = this.shardSize;
            }
            // On a partly filled shard, a result of 0 closes that shard and retries the same
            // records against an empty shard, without fetching a new page.
            if (consumeSize < 1) {
                listener.onShardFinish(shardIndex.getAndIncrement());
                shardCount.set(0);
                continue;
            }

            // 待处理数据集可全部消费，则消费后结束
            if (consumeSize >= records.size()) {
                applyConsumeForBackward(records, count.get(), shardIndex.get(), shardCount.get(), listener,
                        count::set, shardIndex::set, shardCount::set);
                break;
            }

            // 数据过多，需要拆分处理
            applyConsumeForBackward(records.subList(0, consumeSize), count.get(), shardIndex.get(), shardCount.get(), listener,
                    count::set, shardIndex::set, shardCount::set);
            // The rest of the page is processed before the producer is called again. Example in
            // NOOP with shardSize 10 and a page of 25: two shards take 10 each, and the last 5
            // stay in an open shard before the next page is fetched.
            records = records.subList(consumeSize, records.size());
        }
    }

    /**
     * Takes the counters by value and writes the new values back through the three consumers,
     * which the callers supply as their AtomicInteger setters.
     */
    private void applyConsumeForBackward(List<T> records, int count, int shardIndex, int shardCount, SplitterListener<T> listener,
                                         Consumer<Integer> countConsumer, Consumer<Integer> shardIndexConsumer,
                                         Consumer<Integer> shardCountConsumer) {
        // 如果当前记录没有数据，则忽略处理
        if (CollUtil.isEmpty(records)) {
            return;
        }

        // 新批次先通知初始化，再通知消费
        if (shardCount == 0) {
            listener.onShardInitialize(shardIndex);
        }
        listener.onConsume(records);
        countConsumer.accept(count + records.size());

        // 判断当前是否已经可以结束当前批次，结束则更新状态
        if (shardCount + records.size() >= this.shardSize) {
            // Reaching shardSize closes the shard at once and resets shardCount to 0, so in NOOP
            // and BACKWARD a shard is never left open at exactly full.
            listener.onShardFinish(shardIndex);
            shardIndexConsumer.accept(shardIndex + 1);
            shardCountConsumer.accept(0);
        } else {
            // 否则更新批次计数器
            shardCountConsumer.accept(shardCount + records.size());
        }
    }

    /**
     * Unlike the backward helper, it never closes a shard; shardCount may grow past shardSize
     * until the FORWARD loop resets it.
     */
    private void applyConsumeForForward(List<T> records, int count, int shardIndex, int shardCount,
                                        SplitterListener<T> listener,
                                        Consumer<Integer> countConsumer, Consumer<Integer> shardIndexConsumer,
                                        Consumer<Integer> shardCountConsumer,
                                        Set<String> currentMasterIds) {
        // 如果当前记录没有数据，则忽略处理
        if (CollUtil.isEmpty(records)) {
            return;
        }

        // 如果是新批次，则需要先通知初始化
        if (shardCount == 0) {
            listener.onShardInitialize(shardIndex);
            // 如果是新批次，则需要清空上次的主单元ID
            currentMasterIds.clear();
        }

        // 通知消费，并收集当前批中的主单元ID
        listener.onConsume(records);
        // Because this uses a parallel stream, shardBaseGenerator may run on several threads at
        // once; the ids collected here feed the same-master check in the FORWARD loop.
        currentMasterIds.addAll(records.parallelStream().map(shardBaseGenerator).collect(Collectors.toSet()));

        // 更新批次计数器
        countConsumer.accept(count + records.size());
        shardCountConsumer.accept(shardCount + records.size());
    }

    /**
     * 监听器接口
     *
     * @param <T> 监听数据类型
     */
    public interface SplitterListener<T> {

        /**
         * 初始化
         *
         * @param shardIndex shardIndex(初始化从0开始)
         */
        void onShardInitialize(int shardIndex);

        /**
         * 处理结束
         *
         * @param shardIndex shardIndex(初始化从0开始)
         */
        void onShardFinish(int shardIndex);

        /**
         * 所有处理均结束
         *
         * @param count count
         */
        void onFinish(long count);

        /**
         * 消费数据
         * <p>
         * 建议同步处理消费逻辑，异步处理可能使后面的分批处理出现逻辑问题
         *
         * @param datas datas
         */
        void onConsume(List<T> datas);
    }

    /**
     * 填充模式
     */
    public enum PaddingMode {
        /**
         * 无填充，严格按照shardSize分批处理
         */
        NOOP,

        /**
         * 向前填充，批次填满后，与当前批次同一主对象的后续数据仍并入当前批次，批次数据量可能超过shardSize
         */
        FORWARD,

        /**
         * 向后填充，批次尾部放不下完整分组时，该分组放入下一批次，批次数据量不超过shardSize
         */
        BACKWARD
    }
}
