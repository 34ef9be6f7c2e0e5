/*
 * Builds the day-of-week field of a cron expression from chained setter calls, each returning
 * this, and renders it as text in buildExpression. Setters only record state. Several options can
 * be set at once, and buildExpression emits the first one that is set in a fixed priority order,
 * falling back to "?" when none is set. Range checks for weekday values and the nth-week number
 * are deferred to build time, so a bad value only fails when the expression is built.
 */
package com.dradanex.boot.util.cron.terms;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;

import com.dradanex.boot.util.cron.CronBuilder;
import com.dradanex.boot.util.cron.constant.CronWeek;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 周表达式构建器
 */
public class WeekCronTerm extends AbstractCronTerm {
    /**
     * 每周
     */
    private Boolean every;

    /**
     * 不指定
     */
    private Boolean notAssign;

    /**
     * 具体周
     */
    private Set<CronWeek> specificValues;

    /**
     * 周区间
     */
    private RangeValue rangeValue;

    /**
     * 每月最后一个星期几
     */
    private CronWeek lastWeek;

    /**
     * 最后一天
     */
    private Boolean lastDay;

    /**
     * 倒数第几天
     */
    private Integer lastDayValue;

    /**
     * 第几周几
     */
    private TwoDigitValue whichWeek;

    public WeekCronTerm(CronBuilder cronBuilder) {
        super(cronBuilder);
    }

    /**
     * 每天
     *
     * @return 表达式构建器
     */
    public WeekCronTerm every() {
        this.every = true;
        return this;
    }

    /**
     * 不指定周
     *
     * @return 表达式构建器
     */
    public WeekCronTerm notAssign() {
        this.notAssign = true;
        return this;
    }

    /**
     * 执行时间指定在某个周
     *
     * @param weeks 周，不允许为空
     * @return 表达式构建器
     */
    public WeekCronTerm of(CronWeek... weeks) {
        // A null or empty argument adds nothing and leaves earlier selections in place.
        if (weeks == null || weeks.length == 0) {
            return this;
        }

        // The set is created on first use, so repeated of calls merge their weekdays, and
        // duplicates collapse.
        if (this.specificValues == null) {
            this.specificValues = new HashSet<>(60);
        }
        this.specificValues.addAll(Arrays.asList(weeks));
        return this;
    }

    /**
     * 执行时间指定在某个周
     *
     * @param weeks 周，不允许为空
     * @return 表达式构建器
     */
    public WeekCronTerm of(List<CronWeek> weeks) {
        // Same contract as the varargs overload: null or empty is ignored and values accumulate.
        if (weeks == null || weeks.isEmpty()) {
            return this;
        }

        if (this.specificValues == null) {
            this.specificValues = new HashSet<>(60);
        }
        this.specificValues.addAll(weeks);
        return this;
    }

    /**
     * 执行时间指定在某个周到某个周之间
     * 如果开始周大于结束周{@link IllegalArgumentException}
     *
     * @param start 周的开始，不允许为空
     * @param end   周的截止，不允许为空
     * @return 表达式构建器
     */
    public WeekCronTerm ofRange(CronWeek start, CronWeek end) {
        Assert.notNull(start, "周的开始不能为空");
        Assert.notNull(end, "周的结束不能为空");

        // Only the numeric values are stored; order and the 1-7 range are checked in
        // buildExpression, so a reversed range throws there, not here.
        this.rangeValue = new RangeValue(start.getValue(), end.getValue());
        return this;
    }

    /**
     * 每月最后星期几
     *
     * @param week 周
     * @return 表达式构建器
     */
    public WeekCronTerm ofLastWeek(CronWeek week) {
        // Passing null unsets this option, so buildExpression skips it.
        this.lastWeek = week;
        return this;
    }

    /**
     * 每月最后一天
     *
     * @return 表达式构建器
     */
    public WeekCronTerm ofLastDay() {
        this.lastDay = true;
        return this;
    }

    /**
     * 每个月最后的第几天
     *
     * @param lastDay value > 0
     * @return 表达式构建器
     */
    public WeekCronTerm ofLastDay(int lastDay) {
        // Stored without checks; buildExpression emits "L-" plus this number, for example 3 gives
        // "L-3".
        this.lastDayValue = lastDay;
        return this;
    }

    /**
     * 计划任务执行时第几周的星期几
     *
     * @param whichWeek 第几周
     * @param week      周
     * @return 表达式构建器
     */
    public WeekCronTerm ofWhichWeek(int whichWeek, CronWeek week) {
        // The week number is the digit and the weekday number is the value; week number >= 1 is
        // asserted only at build time.
        this.whichWeek = new TwoDigitValue(whichWeek, week.getValue());
        return this;
    }

    @Override
    public String buildExpression() {
        // Earlier checks win, so every() combined with of(...) still yields "*".
        if (Boolean.TRUE.equals(every)) {
            return "*";
        }

        if (Boolean.TRUE.equals(notAssign)) {
            return "?";
        }

        // Each weekday number is validated, sorted ascending and comma-joined, for example values
        // 5 and 2 give "2,5".
        if (CollUtil.isNotEmpty(specificValues)) {
            return specificValues.stream()
                    .map(CronWeek::getValue)
                    .peek(this::validateValue).sorted()
                    .map(String::valueOf)
                    .collect(Collectors.joining(","));
        }

        if (rangeValue != null) {
            validateValue(rangeValue.getStart());
            validateValue(rangeValue.getEnd());
            // Equal ends are allowed, for example 3 and 3 give "3-3".
            if (rangeValue.getStart() > rangeValue.getEnd()) {
                throw new IllegalArgumentException("周的开始时间不能小于截止时间");
            }

            return rangeValue.getStart() + "-" + rangeValue.getEnd();
        }

        if (lastWeek != null) {
            validateValue(lastWeek.getValue());

            // Weekday number followed by L, for example value 6 gives "6L".
            return lastWeek.getValue() + "L";
        }

        if (Boolean.TRUE.equals(lastDay)) {
            return "L";
        }

        if (lastDayValue != null) {
            return "L-" + lastDayValue;
        }

        if (whichWeek != null) {
            Assert.isTrue(whichWeek.getDigit() >= 1, "第几周必须大于等于1");
            validateValue(whichWeek.getValue());

            // Weekday number, "#", then week number, for example ofWhichWeek(2, a weekday with
            // value 3) gives "3#2".
            return whichWeek.getValue() + "#" + whichWeek.getDigit();
        }

        // Reached when no option was set.
        return "?";
    }

    private void validateValue(int value) {
        // Accepts 1 through 7 inclusive; hutool Assert.isTrue throws IllegalArgumentException
        // otherwise.
        Assert.isTrue(value >= 1 && value <= 7, "周的值范围1-7");
    }
}
