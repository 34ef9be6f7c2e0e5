package com.dradanex.boot.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具类
 */
public class ExceptionsUtil {

    private ExceptionsUtil() {
    }

    /**
     * 异常的完整堆栈信息，包括所有的cause
     *
     * @param throwable 异常
     * @return 堆栈信息
     */
    public static String stackTraceAllToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
