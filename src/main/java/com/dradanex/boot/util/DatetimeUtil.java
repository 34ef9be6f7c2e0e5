/*
 * Formats, parses and converts dates and times between java.time types, java.util.Date, epoch
 * numbers and fixed string patterns, and adds a few comparisons. The java.time conversions to and
 * from instants and epoch numbers all use the fixed UTC+8 offset in SYS_ZONE_OFFSET, so they do
 * not depend on the server's zone or daylight saving. The current-time methods and the
 * SimpleDateFormat-based methods use the JVM default zone instead. Most methods return null for
 * null or blank input rather than throwing. The two shared SimpleDateFormat instances are mutable,
 * so every use locks on the instance itself.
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
 */
public class DatetimeUtil {

    /** 日期格式：yyyy-MM-dd HH:mm:ss */
    public static final String FORMATTER_DATETIME_STR = "yyyy-MM-dd HH:mm:ss";
    /** 日期格式：yyyy-MM-dd HH:mm:ss */
    public static final DateTimeFormatter FORMATTER_DATETIME = DateTimeFormatter.ofPattern(FORMATTER_DATETIME_STR);

    /** 日期格式：yyyy-MM-dd */
    public static final String FORMATTER_DATE_STR = "yyyy-MM-dd";
    /** 日期格式：yyyy-MM-dd */
    public static final DateTimeFormatter FORMATTER_DATE = DateTimeFormatter.ofPattern(FORMATTER_DATE_STR);

    /** 日期格式：HH:mm:ss */
    public static final String FORMATTER_TIME_STR = "HH:mm:ss";
    /** 日期格式：HH:mm:ss */
    public static final DateTimeFormatter FORMATTER_TIME = DateTimeFormatter.ofPattern(FORMATTER_TIME_STR);

    /** 日期格式：yyyyMMddHHmmssSSS */
    public static final String FORMATTER_DATETIME_LONG_STR = "yyyyMMddHHmmssSSS";
    /** 日期格式：yyyyMMddHHmmssSSS */
    public static final DateTimeFormatter FORMATTER_DATETIME_LONG = DateTimeFormatter.ofPattern(FORMATTER_DATETIME_LONG_STR);

    /** 日期格式：yyyy-MM-dd */
    public static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat(FORMATTER_DATE_STR);
    /** 日期格式：yyyy-MM-dd HH:mm:ss */
    public static final SimpleDateFormat FORMAT_DATETIME = new SimpleDateFormat(FORMATTER_DATETIME_STR);

    /** 本地系统时区偏移量：+8 */
    public static final ZoneOffset SYS_ZONE_OFFSET = ZoneOffset.of("+8");
    /** 本地系统时区：+8 */
    public static final TimeZone SYS_TIME_ZONE = TimeZone.getTimeZone(SYS_ZONE_OFFSET);

    /**
     * Protected rather than private, so the class can be subclassed; all members are static and
     * need no instance.
     */
    protected DatetimeUtil() {

    }

    /**
     * 取当前时间字符串：yyyy-MM-dd HH:mm:ss
     *
     * @return 当前时间字符串
     */
    public static String currentTimeStr() {
        // LocalDateTime.now() reads the JVM default zone, not SYS_ZONE_OFFSET, so the string
        // follows the server clock's zone.
        return FORMATTER_DATETIME.format(LocalDateTime.now());
    }

    /**
     * 取当前时间字符串：yyyyMMddHHmmssSSS
     *
     * @return 当前时间字符串
     */
    public static String currentTimeLong() {
        // With no separators the result is always 17 digits (4+2+2+2+2+2+3), so for four-digit
        // years these strings sort in time order.
        return FORMATTER_DATETIME_LONG.format(LocalDateTime.now());
    }

    public static String toStr(LocalDateTime dateTime) {
        if (dateTime == null) {
            return null;
        }
        return FORMATTER_DATETIME.format(dateTime);
    }

    public static String toStr(LocalDate date) {
        if (date == null) {
            return null;
        }
        return FORMATTER_DATE.format(date);
    }

    public static String toStr(LocalTime time) {
        if (time == null) {
            return null;
        }
        return FORMATTER_TIME.format(time);
    }

    public static String toStr(Date time) {
        if (time == null) {
            return null;
        }
        // SimpleDateFormat keeps a mutable calendar while formatting, so the shared instance is
        // locked; parseForDatetime locks the same object, which keeps formatting and parsing from
        // interleaving.
        synchronized (FORMAT_DATETIME) {
            return FORMAT_DATETIME.format(time);
        }
    }

    /**
     * Date转LocalDateTime，用本地系统时区
     *
     * @param date Date对象
     * @return LocalDateTime
     */
    public static LocalDateTime date2LocalDateTime(Date date) {
        if (date == null) {
            return null;
        }
        // The instant is shifted by +8 hours before the offset is dropped, so an instant at epoch
        // 0 becomes 08:00 local.
        return date.toInstant().atOffset(SYS_ZONE_OFFSET).toLocalDateTime();
    }

    /**
     * LocalDateTime转Date，用本地系统时区
     *
     * @param dateTime 日期时间
     * @return java.util.Date
     */
    public static Date localDateTime2Date(LocalDateTime dateTime) {
        if (dateTime == null) {
            return null;
        }
        // This is the reverse of date2LocalDateTime: the local value is read as UTC+8, so 08:00 on
        // the epoch's first day gives an instant at epoch 0. A fixed offset has no gaps or
        // overlaps, so each local value maps to exactly one instant.
        return Date.from(dateTime.atZone(SYS_ZONE_OFFSET).toInstant());
    }

    /**
     * 时间瞬间转LocalDateTime，采用本地系统时区
     *
     * @param instant 时间瞬间
     * @return 对应当前时区时间对象
     */
    public static LocalDateTime toLocalDateTime(Instant instant) {
        if (instant == null) {
            return null;
        }
        return instant.atZone(SYS_ZONE_OFFSET).toLocalDateTime();
    }

    /**
     * LocalDateTime转时间瞬间，采用本地系统时区
     *
     * @param localDateTime 时区时间
     * @return 对应当前时区时间瞬间
     */
    public static Instant toInstant(LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return null;
        }
        return localDateTime.toInstant(SYS_ZONE_OFFSET);
    }

    /**
     * LocalDate转LocalDateTime
     *
     * @param localDate 日期
     * @return LocalDateTime
     */
    public static LocalDateTime toLocalDateTime(LocalDate localDate) {
        if (localDate == null) {
            return null;
        }
        // LocalTime.MIN is 00:00, so the result is the first moment of that day.
        return LocalDateTime.of(localDate, LocalTime.MIN);
    }

    /**
     * LocalDateTime转LocalDate
     *
     * @param localDateTime LocalDateTime
     * @return LocalDate
     */
    public static LocalDate toLocalDate(LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return null;
        }
        return localDateTime.toLocalDate();
    }

    /**
     * 字符串解析为LocalDate
     *
     * @param date 日期字符串（yyyy-MM-dd）
     * @return LocalDate
     */
    public static LocalDate parseLocalDate(String date) {
        // isBlank treats null, empty and whitespace-only strings alike, so all of them yield null.
        // Any other text must match the pattern exactly or DateTimeParseException is thrown; for
        // example, a single-digit month is rejected because MM needs two digits.
        if (isBlank(date)) {
            return null;
        }
        return LocalDate.parse(date, FORMATTER_DATE);
    }

    /**
     * 字符串解析为LocalDateTime
     *
     * @param datetime 日期时间字符串（yyyy-MM-dd HH:mm:ss）
     * @return LocalDateTime
     */
    public static LocalDateTime parseLocalDateTime(String datetime) {
        if (isBlank(datetime)) {
            return null;
        }
        return LocalDateTime.parse(datetime, FORMATTER_DATETIME);
    }

    /**
     * 字符串解析为LocalTime
     *
     * @param localTime 时间字符串（HH:mm:ss）
     * @return LocalTime
     */
    public static LocalTime parseLocalTime(String localTime) {
        if (isBlank(localTime)) {
            return null;
        }
        return LocalTime.parse(localTime, FORMATTER_TIME);
    }

    /**
     * 字符串解析为Date
     *
     * @param date 日期字符串（yyyy-MM-dd）
     * @return Date
     * @throws IllegalArgumentException 日期格式不正确时
     */
    public static Date parseForDate(String date) {
        try {
            synchronized (FORMAT_DATE) {
                // Parsing uses the shared formatter's calendar, so it is locked the same way as
                // formatting; the result is midnight of that day in the formatter's zone.
                return FORMAT_DATE.parse(date);
            }
        } catch (ParseException e) {
            // The checked ParseException becomes an unchecked IllegalArgumentException, so callers
            // need no throws clause.
            throw new IllegalArgumentException("日期格式不正确");
        }
    }

    /**
     * 字符串解析为Date
     *
     * @param date 日期字符串（yyyy-MM-dd HH:mm:ss）
     * @return Date
     * @throws IllegalArgumentException 日期格式不正确时
     */
    public static Date parseForDatetime(String date) {
        if (isBlank(date)) {
            return null;
        }
        try {
            synchronized (FORMAT_DATETIME) {
                // DateFormat.parse(String) reads from the start and ignores any text after the
                // matched pattern, and SimpleDateFormat is lenient by default, so out-of-range
                // fields roll over into the next unit instead of failing.
                return FORMAT_DATETIME.parse(date);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式不正确");
        }
    }

    /**
     * 返回-周基于年中的周数(1-53)<br>
     * <p><b>注意:</b><i>该值与Calendar.WEEK_OF_YEAR不同，可能一周在不同年份拥有不同的值，特别是跨年的那周</i></p>
     *
     * @param date 日期
     * @return 周基于年中的周数(1-53)
     */
    public static int getWeekOfWeekBasedYear(LocalDate date) {
        // ISO weeks start on Monday, and week 1 is the week containing the year's first Thursday.
        // So the first days of January can be week 52 or 53 of the previous year, and the last
        // days of December can be week 1 of the next year.
        return date.get(WeekFields.ISO.weekOfWeekBasedYear());
    }

    /**
     * 时间比较后取最小值
     *
     * @param time1 时间1
     * @param time2 时间2
     * @return 较小时间
     */
    public static LocalDateTime min(LocalDateTime time1, LocalDateTime time2) {
        if (time1 == null) {
            return time2;
        }
        if (time2 == null) {
            return time1;
        }
        // Null counts as absent: a null argument returns the other one, and two nulls give null.
        // For equal values isBefore is false, so time2 is returned.
        return time1.isBefore(time2) ? time1 : time2;
    }

    /**
     * 时间比较后取最小值
     *
     * @param time1 时间1
     * @param time2 时间2
     * @return 较小时间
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
     * LocalDateTime转毫秒数，采用本地时区（UTC+8）
     *
     * @param time LocalDateTime
     * @return 毫秒数，注意：精确到毫秒
     */
    public static Long toMillis(LocalDateTime time) {
        if (time == null) {
            return null;
        }
        // The local value is read as UTC+8 and converted to epoch milliseconds, with digits below
        // a millisecond dropped. For example, midnight on the epoch's first day gives -28,800,000.
        return time.atZone(SYS_ZONE_OFFSET).toInstant().toEpochMilli();
    }

    /**
     * LocalDate转毫秒数，采用本地时区（UTC+8）
     *
     * @param date LocalDate
     * @return 毫秒数，注意：精确到毫秒
     */
    public static Long toMillis(LocalDate date) {
        // The day starts at 00:00 UTC+8, so the result is always 28,800,000 ms before UTC midnight
        // of the same date.
        return date == null ? null : date.atStartOfDay(SYS_ZONE_OFFSET).toInstant().toEpochMilli();
    }

    /**
     * Date转毫秒数
     *
     * @param date Date
     * @return 毫秒数，注意：精确到毫秒
     */
    public static Long toMillis(Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * LocalDateTime转秒数，采用本地时区（UTC+8）
     *
     * @param time LocalDateTime
     * @return 秒数，注意：精确到秒
     */
    public static Long toSeconds(LocalDateTime time) {
        if (time == null) {
            return null;
        }
        // getEpochSecond drops the fraction, so 12:00:00.999 and 12:00:00.000 give the same
        // number.
        return time.atZone(SYS_ZONE_OFFSET).toInstant().getEpochSecond();
    }

    /**
     * LocalDate转秒数，采用本地时区（UTC+8）
     *
     * @param date LocalDate
     * @return 秒数，注意：精确到秒
     */
    public static Long toSeconds(LocalDate date) {
        return date == null ? null : date.atStartOfDay(SYS_ZONE_OFFSET).toInstant().getEpochSecond();
    }

    /**
     * 时间范围判断
     *
     * @param targetTime   时间点
     * @param start        范围开始时间（包含）
     * @param end          范围结束时间（包含）
     * @return true：在范围内
     */
    public static boolean isInRange(LocalTime targetTime, LocalTime start, LocalTime end) {
        // When start is before end, the range is an ordinary inclusive span within one day; for
        // example, 09:00 to 18:00 accepts 09:00, 12:00 and 18:00.
        if (start.isBefore(end)) {
            return !targetTime.isBefore(start) && !targetTime.isAfter(end);
        } else {
            // Otherwise the range wraps past midnight: with start 22:00 and end 06:00, both 23:00
            // and 05:00 are inside while 12:00 is outside. If start equals end, every time
            // matches, because each target is either not before start or not after end.
            return !targetTime.isBefore(start) || !targetTime.isAfter(end);
        }
    }

    private static boolean isBlank(String str) {
        // Spring's hasText is false for null, empty and whitespace-only strings.
        return !StringUtils.hasText(str);
    }
}
