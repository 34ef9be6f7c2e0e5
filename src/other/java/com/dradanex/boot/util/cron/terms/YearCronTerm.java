package com.dradanex.boot.util.cron.terms;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;

import com.dradanex.boot.util.cron.CronBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <p>
 * 年表达式构建器
 * <p>
 * 年的取值范围为1-9999
 *
 */
public class YearCronTerm extends AbstractCronTerm {
    /**
     * 每年
     */
    private Boolean every;

    /**
     * 不指定
     */
    private Boolean notAssign;

    /**
     * 具体年
     */
    private Set<Integer> specificValues;

    /**
     * 年区间
     */
    private RangeValue rangeValue;

    public YearCronTerm(CronBuilder cronBuilder) {
        super(cronBuilder);
    }

    /**
     * 每年
     *
     * @return 表达式构建器
     */
    public YearCronTerm every() {
        this.every = true;
        return this;
    }

    /**
     * 不指定年
     *
     * @return 表达式构建器
     */
    public YearCronTerm notAssign() {
        this.notAssign = true;
        return this;
    }

    /**
     * 执行时间指定在某个年
     *
     * @param years 年, 不允许为空
     * @return 表达式构建器
     */
    public YearCronTerm of(Integer... years) {
        if (years == null || years.length == 0) {
            return this;
        }

        if (this.specificValues == null) {
            this.specificValues = new HashSet<>(60);
        }
        this.specificValues.addAll(Arrays.asList(years));
        return this;
    }

    /**
     * 执行时间指定在某个年
     *
     * @param years 年, 不允许为空
     * @return 表达式构建器
     */
    public YearCronTerm of(List<Integer> years) {
        if (years == null || years.isEmpty()) {
            return this;
        }

        if (this.specificValues == null) {
            this.specificValues = new HashSet<>(60);
        }
        this.specificValues.addAll(years);
        return this;
    }

    /**
     * 执行时间指定在某个年到某个年之间
     * 开始时间必须大于0， 如果开始时间大于结束时间{@link IllegalArgumentException}
     *
     * @param start 年的开始，大于0
     * @param end   年的截止, 大于开始
     * @return 表达式构建器
     */
    public YearCronTerm ofRange(int start, int end) {
        this.rangeValue = new RangeValue(start, end);
        return this;
    }

    @Override
    public String buildExpression() {
        if (Boolean.TRUE.equals(every)) {
            return "*";
        }

        if (Boolean.TRUE.equals(notAssign)) {
            return "?";
        }

        if (CollUtil.isNotEmpty(specificValues)) {
            return specificValues.stream()
                    .peek(this::validateValue)
                    .sorted().map(String::valueOf)
                    .collect(Collectors.joining(","));
        }

        if (rangeValue != null) {
            validateValue(rangeValue.getStart());
            validateValue(rangeValue.getEnd());
            if (rangeValue.getStart() > rangeValue.getEnd()) {
                throw new IllegalArgumentException("年的开始时间不能小于截止时间");
            }

            return rangeValue.getStart() + "-" + rangeValue.getEnd();
        }

        return "?";
    }

    private void validateValue(int value) {
        Assert.isTrue(value >= 1 && value <= 9999, "年的值范围1-9999");
    }
}
