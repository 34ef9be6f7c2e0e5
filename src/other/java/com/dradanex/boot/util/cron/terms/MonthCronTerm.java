package com.dradanex.boot.util.cron.terms;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ObjUtil;

import com.dradanex.boot.util.cron.CronBuilder;
import com.dradanex.boot.util.cron.constant.CronMonth;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 月表达式构建器
 */
public class MonthCronTerm extends AbstractCronTerm {
    /**
     * 每月
     */
    private Boolean every;

    /**
     * 具体月
     */
    private Set<CronMonth> specificValues;

    /**
     * 月区间
     */
    private RangeValue rangeValue;

    /**
     * 月间隔
     */
    private RateValue rateValue;

    public MonthCronTerm(CronBuilder cronBuilder) {
        super(cronBuilder);
    }

    /**
     * 每个月
     *
     * @return 表达式构建器
     */
    public MonthCronTerm every() {
        this.every = true;
        return this;
    }

    /**
     * 执行时间指定在某个月
     *
     * @param months 月，不允许为空
     * @return 表达式构建器
     */
    public MonthCronTerm of(CronMonth... months) {
        if (months == null || months.length == 0) {
            return this;
        }

        if (this.specificValues == null) {
            this.specificValues = new HashSet<>(60);
        }
        this.specificValues.addAll(Arrays.asList(months));
        return this;
    }

    /**
     * 执行时间指定在某个月
     *
     * @param months 月，不允许为空
     * @return 表达式构建器
     */
    public MonthCronTerm of(List<CronMonth> months) {
        if (months == null || months.isEmpty()) {
            return this;
        }

        if (this.specificValues == null) {
            this.specificValues = new HashSet<>(60);
        }
        this.specificValues.addAll(months);
        return this;
    }

    /**
     * 执行时间指定在某个月到某个月之间，类似 1-3
     * 如果开始月份大于结束月份{@link IllegalArgumentException}
     *
     * @param start 月的开始，不允许为空
     * @param end   月的截止，不允许为空
     * @return 表达式构建器
     */
    public MonthCronTerm ofRange(CronMonth start, CronMonth end) {
        Assert.notNull(start, "月的开始不能为空");
        Assert.notNull(end, "月的结束不能为空");

        this.rangeValue = new RangeValue(start.getValue(), end.getValue());
        return this;
    }

    /**
     * 执行时间间隔为， 类似：1/5 [1,6,11]
     * 如果rate小于1 报{@link IllegalArgumentException}
     *
     * @param rate  间隔数
     * @param start 开始
     * @return 表达式构建器
     */
    public MonthCronTerm ofRate(CronMonth start, int rate) {
        Assert.notNull(start, "月的开始不能为空");

        this.rateValue = new RateValue(start.getValue(), rate);

        return this;
    }

    /**
     * 执行时间间隔为， 类似: * /5 [1,6,11]
     * 如果rate小于1 报{@link IllegalArgumentException}
     *
     * @param rate 间隔数
     * @return 表达式构建器
     */
    public MonthCronTerm ofRate(int rate) {
        this.rateValue = new RateValue(rate);
        return this;
    }

    @Override
    public String buildExpression() {
        if (Boolean.TRUE.equals(every)) {
            return "*";
        }

        if (CollUtil.isNotEmpty(specificValues)) {
            return specificValues.stream()
                    .map(CronMonth::getValue)
                    .peek(this::validateValue).sorted()
                    .map(String::valueOf)
                    .collect(Collectors.joining(","));
        }

        if (rangeValue != null) {
            validateValue(rangeValue.getStart());
            validateValue(rangeValue.getEnd());
            if (rangeValue.getStart() > rangeValue.getEnd()) {
                throw new IllegalArgumentException("月的开始时间不能小于截止时间");
            }

            return rangeValue.getStart() + "-" + rangeValue.getEnd();
        }

        if (rateValue != null) {
            if (rateValue.getStart() != null) {
                validateValue(rateValue.getStart());
            }
            validateValue(rateValue.getRate());

            return ObjUtil.defaultIfNull(rateValue.getStart(), "*") + "/" + rateValue.getRate();
        }

        return "*";
    }

    private void validateValue(int value) {
        Assert.isTrue(value >= 1 && value <= 12, "月的值范围1-12");
    }
}
