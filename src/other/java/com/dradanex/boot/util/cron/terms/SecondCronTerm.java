package com.dradanex.boot.util.cron.terms;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ObjUtil;

import com.dradanex.boot.util.cron.CronBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <p>
 * 秒表达式构建器
 *
 */
public class SecondCronTerm extends AbstractCronTerm {
    /**
     * 每秒
     */
    private Boolean every;

    /**
     * 具体秒
     */
    private Set<Integer> specificValues;

    /**
     * 时间区间
     */
    private RangeValue rangeValue;

    /**
     * 时间间隔
     */
    private RateValue rateValue;


    public SecondCronTerm(CronBuilder cronBuilder) {
        super(cronBuilder);
    }

    /**
     * 每一秒
     *
     * @return 表达式构建器
     */
    public SecondCronTerm every() {
        this.every = true;
        return this;
    }

    /**
     * 执行时间指定在某几秒
     *
     * @param seconds 秒，可以多个，必须为0-59以内的值
     * @return 表达式构建器
     */
    public SecondCronTerm of(Integer... seconds) {
        if (seconds == null || seconds.length == 0) {
            return this;
        }

        if (this.specificValues == null) {
            this.specificValues = new HashSet<>(60);
        }
        this.specificValues.addAll(Arrays.asList(seconds));
        return this;
    }

    /**
     * 执行时间指定在某几秒
     *
     * @param seconds 秒，可以多个，必须为0-59以内的值，不允许为空
     * @return 表达式构建器
     */
    public SecondCronTerm of(List<Integer> seconds) {
        if (seconds == null || seconds.isEmpty()) {
            return this;
        }

        if (this.specificValues == null) {
            this.specificValues = new HashSet<>(60);
        }
        this.specificValues.addAll(seconds);
        return this;
    }

    /**
     * 执行时间指定在某个时间段内，类似 2-5
     * 时间必须在表达式有效范围，如果开始时间大于结束时间{@link IllegalArgumentException}
     *
     * @param start 时间段的开始，大于等于0
     * @param end   时间段的截止，小于等于59
     * @return 表达式构建器
     */
    public SecondCronTerm ofRange(int start, int end) {
        this.rangeValue = new RangeValue(start, end);
        return this;
    }

    /**
     * 执行时间间隔为， 类似：2/5 [2,7,12,17]
     * 如果rate小于0 或大于59 报{@link IllegalArgumentException}
     *
     * @param rate  间隔数
     * @param start 开始
     * @return 表达式构建器
     */
    public SecondCronTerm ofRate(int start, int rate) {
        this.rateValue = new RateValue(start, rate);

        return this;
    }

    /**
     * 执行时间间隔为， 类似: * /5 [0,5,10,15]
     * 如果rate小于0 或大于59 报{@link IllegalArgumentException}
     *
     * @param rate 间隔数
     * @return 表达式构建器
     */
    public SecondCronTerm ofRate(int rate) {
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
                    .peek(this::validateValue)
                    .sorted().map(String::valueOf)
                    .collect(Collectors.joining(","));
        }

        if (rangeValue != null) {
            validateValue(rangeValue.getStart());
            validateValue(rangeValue.getEnd());

            if (rangeValue.getStart() > rangeValue.getEnd()) {
                throw new IllegalArgumentException("秒的开始时间不能小于截止时间");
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

        return "0";
    }

    private void validateValue(int value) {
        Assert.isTrue(value >= 0 && value <= 59, "秒的值范围0-59");
    }
}
