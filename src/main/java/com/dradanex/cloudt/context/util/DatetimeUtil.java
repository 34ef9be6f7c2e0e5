/*
 * Converts between Date, Instant and LocalDateTime at a fixed +08:00 offset rather than the JVM
 * default zone, and formats or parses timestamps with shared pattern constants. The "current time"
 * strings come from LocalDateTime.now(), which reads the system default zone, so they follow the
 * JVM zone while the conversions always use +8. Parsing goes through shared SimpleDateFormat
 * instances, which hold mutable state, so each parse locks its formatter.
 */
package com.dradanex.cloudt.context.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

/**
 * 时间日期工具类
 */
public class DatetimeUtil {

    public static final String FORMATTER_DATETIME_STR = "yyyy-MM-dd HH:mm:ss";
    public static final DateTimeFormatter FORMATTER_DATETIME = DateTimeFormatter.ofPattern(FORMATTER_DATETIME_STR);

    public static final String FORMATTER_DATE_STR = "yyyy-MM-dd";
    public static final DateTimeFormatter FORMATTER_DATE = DateTimeFormatter.ofPattern(FORMATTER_DATE_STR);

    public static final String FORMATTER_TIME_STR = "HH:mm:ss";
    public static final DateTimeFormatter FORMATTER_TIME = DateTimeFormatter.ofPattern(FORMATTER_TIME_STR);

    /**
     * Produces 17 digits: four for the year, two each for month, day, hour, minute and second,
     * then three for milliseconds.
     */
    public static final String FORMATTER_DATETIME_LONG_STR = "yyyyMMddHHmmssSSS";
    public static final DateTimeFormatter FORMATTER_DATETIME_LONG = DateTimeFormatter.ofPattern(FORMATTER_DATETIME_LONG_STR);

    public static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat(FORMATTER_DATE_STR);
    public static final SimpleDateFormat FORMAT_DATETIME = new SimpleDateFormat(FORMATTER_DATETIME_STR);

    /**
     * A fixed offset has no daylight-saving rules; SYS_TIME_ZONE wraps the same offset for legacy
     * TimeZone-based APIs.
     */
    public static final ZoneOffset SYS_ZONE_OFFSET = ZoneOffset.of("+8");
    public static final TimeZone SYS_TIME_ZONE = TimeZone.getTimeZone(SYS_ZONE_OFFSET);

    /**
     * 当前时间，格式：yyyy-MM-dd HH:mm:ss
     * @return 当前时间
     */
    public static String currentTimeStr() {
        return FORMATTER_DATETIME.format(LocalDateTime.now());
    }

    /**
     * 当前时间，格式：yyyyMMddHHmmssSSS
     * @return 当前时间
     */
    public static String currentTimeLong() {
        return FORMATTER_DATETIME_LONG.format(LocalDateTime.now());
    }

    /**
     * Date转LocalDateTime
     * @param date Date日期
     * @return LocalDateTime
     */
    public static LocalDateTime date2LocalDateTime(Date date) {
        // Null gives null; the instant is read as wall-clock time at +8, so midnight UTC becomes
        // 08:00.
        return date == null ? null : date.toInstant().atOffset(SYS_ZONE_OFFSET).toLocalDateTime();
    }

    /**
     * LocalDateTime转Date
     * @param localDateTime LocalDateTime
     * @return Date日期
     */
    public static Date localDateTime2Date(LocalDateTime localDateTime) {
        // Inverse of date2LocalDateTime; with a fixed offset no gap or overlap resolution occurs,
        // so round trips are exact.
        return localDateTime==null ? null : Date.from(localDateTime.atZone(SYS_ZONE_OFFSET).toInstant());
    }

    /**
     * instant2LocalDateTime
     */
    public static LocalDateTime toLocalDateTime(Instant instant) {
        return instant==null ? null : instant.atZone(SYS_ZONE_OFFSET).toLocalDateTime();
    }
    /**
     * LocalDateTime2Instant
     */
    public static Instant toInstant(LocalDateTime localDateTime) {
        return localDateTime==null ? null : localDateTime.toInstant(SYS_ZONE_OFFSET);
    }
    
    /**
     * 字符串格式时间转换为Date
     */
    public static Date parseForDate(String date) {
        try {
            // DateFormat.parse(String) may stop before the end of the text, so trailing characters
            // can be ignored.
            synchronized (FORMAT_DATE) { return FORMAT_DATE.parse(date); }
        } catch (ParseException e) {
            // The ParseException and its position are dropped; callers only see this message.
            throw new IllegalArgumentException("日期格式不正确");
        }
    }

    /**
     * 字符串格式时间转换为Date
     * yyyy-MM-dd HH:mm:ss
     */
    public static Date parseForDatetime(String date) {
        try {
            // Uses a separate lock from FORMAT_DATE, so date and datetime parses do not block each
            // other.
            synchronized (FORMAT_DATETIME) { return FORMAT_DATETIME.parse(date); }
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式不正确");
        }
    }

}
