/*
 * Formats, parses and converts java.time values and java.util.Date with fixed patterns.
 * Conversions between instants and local values use a fixed UTC+8 offset. Null or blank input
 * gives null in the conversion and java.time parsing methods. The shared SimpleDateFormat
 * constants are cloned on each use, because that class keeps mutable state.
 */
package com.dradanex.boot.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.Date;
import java.util.TimeZone;

import org.springframework.util.StringUtils;

/**
 * 日期时间工具类
 *
 */
public class DatetimeUtil {
    public static final String FORMATTER_DATETIME_STR = "yyyy-MM-dd HH:mm:ss";
    public static final DateTimeFormatter FORMATTER_DATETIME = DateTimeFormatter.ofPattern(FORMATTER_DATETIME_STR);

    public static final String FORMATTER_DATE_STR = "yyyy-MM-dd";
    public static final DateTimeFormatter FORMATTER_DATE = DateTimeFormatter.ofPattern(FORMATTER_DATE_STR);

    public static final String FORMATTER_TIME_STR = "HH:mm:ss";
    public static final DateTimeFormatter FORMATTER_TIME = DateTimeFormatter.ofPattern(FORMATTER_TIME_STR);

    public static final String FORMATTER_DATETIME_LONG_STR = "yyyyMMddHHmmssSSS";
    public static final DateTimeFormatter FORMATTER_DATETIME_LONG = DateTimeFormatter.ofPattern(FORMATTER_DATETIME_LONG_STR);

    /**
     * SimpleDateFormat is not thread-safe, so every method here uses these shared instances
     * through clone() only.
     */
    public static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat FORMAT_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Every Date and Instant conversion below uses this offset whatever the server zone is, e.g.
     * an instant at 00:00 UTC becomes 08:00 local time.
     */
    public static final ZoneOffset SYS_ZONE_OFFSET = ZoneOffset.of("+8");
    public static final TimeZone SYS_TIME_ZONE = TimeZone.getTimeZone(SYS_ZONE_OFFSET);

    protected DatetimeUtil() {}

    /**
     * 当前日期时间文本
     *
     * @return 当前日期时间文本
     */
    public static String currentTimeStr() {
        // now() reads the JVM default zone, not SYS_ZONE_OFFSET, so on a server outside UTC+8 this
        // text can differ from what the converters produce.
        return FORMATTER_DATETIME.format(LocalDateTime.now());
    }

    /**
     * 当前日期时间长文本
     *
     * @return 当前日期时间文本
     */
    public static String currentTimeLong() {
        // Gives 17 digits: eight for the date, then the time, e.g. 20:15:30.123 ends in 201530123.
        return FORMATTER_DATETIME_LONG.format(LocalDateTime.now());
    }

    /**
     * 转换日期时间为文本
     *
     * @param datetime 日期时间
     * @return 日期时间文本
     */
    public static String toStr(LocalDateTime datetime) {
        return datetime == null ? null : FORMATTER_DATETIME.format(datetime);
    }

    /**
     * 转换日期为文本
     *
     * @param date 日期
     * @return 日期时间文本
     */
    public static String toStr(LocalDate date) {
        return date == null ? null : FORMATTER_DATE.format(date);
    }

    /**
     * 转换时间为文本
     *
     * @param time 日期
     * @return 时间文本
     */
    public static String toStr(LocalTime time) {
        return time == null ? null : FORMATTER_TIME.format(time);
    }

    public static String toStr(Date time) {
        return time == null ? null : ((SimpleDateFormat) FORMAT_DATETIME.clone()).format(time);
    }

    /**
     * DATE转LocalDateTime
     *
     * @param date Date
     * @return LocalDateTime
     */
    public static LocalDateTime date2LocalDateTime(Date date) {
        // A Date holds an instant, so the result is that instant's wall-clock time at UTC+8.
        return date == null ? null : date.toInstant().atOffset(SYS_ZONE_OFFSET).toLocalDateTime();
    }

    /**
     * LocalDateTime转DATE
     *
     * @param localDateTime LocalDateTime
     * @return Date
     */
    public static Date localDateTime2Date(LocalDateTime localDateTime) {
        // The reverse of date2LocalDateTime: the local value is read as UTC+8, so 08:00 local
        // becomes 00:00 UTC.
        return localDateTime == null ? null : Date.from(localDateTime.atZone(SYS_ZONE_OFFSET).toInstant());
    }

    /**
     * Instant转LocalDateTime
     *
     * @param instant Instant
     * @return LocalDateTime
     */
    public static LocalDateTime toLocalDateTime(Instant instant) {
        return instant == null ? null : instant.atZone(SYS_ZONE_OFFSET).toLocalDateTime();
    }

    public static Instant toInstant(LocalDateTime localDateTime) {
        return localDateTime == null ? null : localDateTime.toInstant(SYS_ZONE_OFFSET);
    }

    /**
     * 解析日期
     *
     * @param date 文本日期
     * @return 日期
     */
    public static LocalDate parseLocalDate(String date) {
        // Only blank text gives null; text not matching yyyy-MM-dd makes LocalDate.parse throw
        // DateTimeParseException.
        return isBlank(date) ? null : LocalDate.parse(date, FORMATTER_DATE);
    }

    /**
     * 解析日期时间
     *
     * @param datetime 文本日期时间
     * @return 日期时间
     */
    public static LocalDateTime parseLocalDateTime(String datetime) {
        return isBlank(datetime) ? null : LocalDateTime.parse(datetime, FORMATTER_DATETIME);
    }

    /**
     * 解析时间
     *
     * @param localTime 文本时间
     * @return 时间
     */
    public static LocalTime parseLocalTime(String localTime) {
        return isBlank(localTime) ? null : LocalTime.parse(localTime, FORMATTER_TIME);
    }

    public static Date parseForDate(String date) {
        try {
            // The clone keeps the default JVM time zone rather than SYS_TIME_ZONE, and parse reads
            // from the start of the text, so trailing text such as a time can be ignored; blank
            // text ends up as the IllegalArgumentException below.
            return ((SimpleDateFormat) FORMAT_DATE.clone()).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式不正确");
        }
    }

    public static Date parseForDatetime(String date) {
        if (isBlank(date)) {
            return null;
        }

        try {
            return ((SimpleDateFormat) FORMAT_DATETIME.clone()).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式不正确");
        }
    }

    /**
     * 周 - ISO标准
     * - 一周从周一开始，周日结束
     * - 跨年的周以占比数进行判断
     * - 周范围(1, 52|53)
     */
    public static int getWeekOfWeekBasedYear(LocalDate date) {
        // A null date throws NullPointerException.
        return date.get(WeekFields.ISO.weekOfWeekBasedYear());
    }

    /**
     * A null argument is ignored and the other one returned, so two nulls give null; for equal
     * values time2 is returned.
     */
    public static LocalDateTime min(LocalDateTime time1, LocalDateTime time2) {
        if (time1 == null) {
            return time2;
        }
        if (time2 == null) {
            return time1;
        }
        return time1.isBefore(time2) ? time1 : time2;
    }

    /**
     * Same null and tie handling as the LocalDateTime overload.
     */
    public static LocalDate min(LocalDate time1, LocalDate time2) {
        if (time1 == null) {
            return time2;
        }
        if (time2 == null) {
            return time1;
        }
        return time1.isBefore(time2) ? time1 : time2;
    }

    /**
     * 判断字串是否为空白串，为空白包括：空串、NULL，全空格
     *
     * @param s 字串
     * @return 空白为true，其他为false
     */
    private static boolean isBlank(String s) {
        return !StringUtils.hasText(s);
    }
}
