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
 * 日期时间转换工具类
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

    public static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat(FORMATTER_DATE_STR);
    public static final SimpleDateFormat FORMAT_DATETIME = new SimpleDateFormat(FORMATTER_DATETIME_STR);

    /** 默认采用东8区 */
    public static final ZoneOffset SYS_ZONE_OFFSET = ZoneOffset.of("+8");
    public static final TimeZone SYS_TIME_ZONE = TimeZone.getTimeZone(SYS_ZONE_OFFSET);
    protected DatetimeUtil() {
    }

    /**
     * 获取当前时间字符串
     *
     * @return LocalDateTime转日期字符串，格式：yyyy-MM-dd HH:mm:ss
     * @see #FORMATTER_DATETIME_STR
     */
    public static String currentTimeStr() {
        return FORMATTER_DATETIME.format(LocalDateTime.now());
    }

    /**
     * 获取当前时间长字符串
     * @return LocalDateTime转日期字符串，格式：yyyyMMddHHmmssSSS
     * @see #FORMATTER_DATETIME_LONG_STR
     */
    public static String currentTimeLong() {
        return FORMATTER_DATETIME_LONG.format(LocalDateTime.now());
    }

    /**
     * LocalDateTime转日期字符串
     *
     * @param dateTime 时间
     * @return LocalDateTime转日期字符串，格式：yyyy-MM-dd HH:mm:ss
     * @see #FORMATTER_DATETIME_STR
     */
    public static String toStr(LocalDateTime dateTime) {
        if (dateTime == null) return null;
        return FORMATTER_DATETIME.format(dateTime);
    }

    /**
     * LocalDate转日期字符串
     *
     * @param date 日期
     * @return LocalDate转日期字符串，格式：yyyy-MM-dd
     * @see #FORMATTER_DATE_STR
     */
    public static String toStr(LocalDate date) {
        if (date == null) return null;
        return FORMATTER_DATE.format(date);
    }

    /**
     * LocalTime转时间字符串
     *
     * @param time 时间
     * @return LocalTime转时间字符串，格式：HH:mm:ss
     * @see #FORMATTER_TIME_STR
     */
    public static String toStr(LocalTime time) {
        if (time == null) return null;
        return FORMATTER_TIME.format(time);
    }

    /**
     * Date转日期字符串
     *
     * @param time date日期
     * @return Date转日期字符串，格式：yyyy-MM-dd HH:mm:ss
     * @see #FORMATTER_DATETIME_STR
     */
    public static String toStr(Date time) {
        if (time == null) return null;
        synchronized (FORMAT_DATETIME) {
            return FORMAT_DATETIME.format(time);
        }
    }

    /**
     * Date 转 LocalDateTime
     * @param date 日期
     * @return LocalDateTime
     */
    public static LocalDateTime date2LocalDateTime(Date date) {
        if (date == null) return null;
        return date.toInstant().atOffset(SYS_ZONE_OFFSET).toLocalDateTime();
    }
    public static Date localDateTime2Date(LocalDateTime dateTime) {
        if (dateTime == null) return null;
        return Date.from(dateTime.atZone(SYS_ZONE_OFFSET).toInstant());
    }

    /**
     * Instant转LocalDateTime
     *
     * @param instant Instant
     * @return LocalDateTime时间
     */
    public static LocalDateTime toLocalDateTime(Instant instant) {
        if (instant == null) return null;

        return instant.atZone(SYS_ZONE_OFFSET).toLocalDateTime();
    }

    /**
     * LocalDateTime转Instant
     *
     * @param localDateTime LocalDateTime时间
     * @return Instant
     */
    public static Instant toInstant(LocalDateTime localDateTime) {
        if (localDateTime == null) return null;

        return localDateTime.toInstant(SYS_ZONE_OFFSET);
    }


    /**
     * LocalDate转LocalDateTime
     *
     * @param localDate LocalDate时间
     * @return LocalDateTime
     */
    public static LocalDateTime toLocalDateTime(LocalDate localDate) {
        if (localDate == null) return null;
        return LocalDateTime.of(localDate, LocalTime.MIN);
    }

    /**
     * LocalDateTime转LocalDate
     *
     * @param localDateTime LocalDateTime时间
     * @return LocalDate
     */
    public static LocalDate toLocalDate(LocalDateTime localDateTime) {
        if (localDateTime == null) return null;
        return localDateTime.toLocalDate();
    }

    /**
     * 日期字符串转成LocalDate
     * @param date 日期字符串
     * @return LocalDate
     */
    public static LocalDate parseLocalDate(String date){
        if (isBlank(date)) {
            return null;
        }
        return LocalDate.parse(date, FORMATTER_DATE);
    }

    /**
     * 日期时间字符串转本地时间
     * @param datetime 日期时间字符串
     * @return LocalDateTime
     */
    public static LocalDateTime parseLocalDateTime(String datetime){
        if (isBlank(datetime)) {
            return null;
        }
        return LocalDateTime.parse(datetime, FORMATTER_DATETIME);
    }

    /**
     * 时间字符串转成LocalTime
     * 时间格式：HH:mm:ss
     * @param localTime 时间字符串
     * @return LocalTime
     */
    public static LocalTime parseLocalTime(String localTime) {
        if (isBlank(localTime)) {
            return null;
        }
        return LocalTime.parse(localTime, FORMATTER_TIME);
    }

    /**
     * 兼容date yyyy-MM-dd
     * @param date 日期字符
     * @return java.util.Date 日期
     */
    public static Date parseForDate(String date) {
        try {
            synchronized (FORMAT_DATE) {
                return FORMAT_DATE.parse(date);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式不正确");
        }
    }

    /**
     * 兼容datetime yyyy-MM-dd HH:mm:ss
     * @param date 时间日期字符
     * @return Date 日期
     */
    public static Date parseForDatetime(String date) {
        if (isBlank(date)) return null;
        try {
            synchronized (FORMAT_DATETIME) {
                return FORMAT_DATETIME.parse(date);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式不正确");
        }
    }

    /**
     * 获取当年第几周，按ISO规则：
     * <br /> 1. 每周从周一开始；
     * <br /> 2. 一年的第1周为至少包含4天的那一周。
     * @param date 日期
     * @return 当年第几周
     */
    public static int getWeekOfWeekBasedYear(LocalDate date) {
        return date.get(WeekFields.ISO.weekOfWeekBasedYear());
    }

    /**
     * 获取较小时间
     * @param time1 时间1
     * @param time2 时间2
     * @return 更小的时间
     */
    public static LocalDateTime min(LocalDateTime time1, LocalDateTime time2) {
        if (time1 == null) return time2;
        if (time2 == null) return time1;

        return time1.isBefore(time2) ? time1 : time2;
    }
    /**
     * 获取较小时间
     * @param time1 时间1
     * @param time2 时间2
     * @return 更小的时间
     */
    public static LocalDate min(LocalDate time1, LocalDate time2) {
        if (time1 == null) return time2;
        if (time2 == null) return time1;

        return time1.isBefore(time2) ? time1 : time2;
    }

    /**
     * 转换为毫秒
     * @param time LocalDateTime时间
     * @return 毫秒
     */
    public static Long toMillis(LocalDateTime time) {
        if (time == null) return null;
        return time.atZone(SYS_ZONE_OFFSET).toInstant().toEpochMilli();
    }

    /**
     * 转换为毫秒
     * @param date LocalDate日期
     * @return 毫秒
     */
    public static Long toMillis(LocalDate date) {
        return date == null ? null : date.atStartOfDay(SYS_ZONE_OFFSET).toInstant().toEpochMilli();
    }

    public static Long toMillis(Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * 转换为秒
     * @param time LocalDateTime时间
     * @return 秒
     */
    public static Long toSeconds(LocalDateTime time) {
        if (time == null) return null;
        return time.atZone(SYS_ZONE_OFFSET).toInstant().getEpochSecond();
    }

    /**
     * 转换为秒
     * @param date LocalDate日期
     * @return 秒
     */
    public static Long toSeconds(LocalDate date) {
        return date == null ? null : date.atStartOfDay(SYS_ZONE_OFFSET).toInstant().getEpochSecond();
    }



    private static boolean isBlank(String str) {
        return !StringUtils.hasText(str);
    }
}
