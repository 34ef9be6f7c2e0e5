package com.dradanex.boot.util;

import com.dradanex.boot.exception.BusinessException;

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
    /**
     * 转为运行时异常：业务异常保持不变，其它异常包装为业务异常
     *
     * @param exception 异常
     * @param message   包装时使用的消息
     * @return 运行时异常
     */
    public static RuntimeException normalize(Throwable exception, String message) {
        if (exception instanceof BusinessException) {
            return (BusinessException) exception;
        }
        return new BusinessException(message, exception);
    }

    /**
     * 转为运行时异常：运行时异常保持不变，其它异常包装
     *
     * @param exception 异常
     * @return 运行时异常
     */
    public static RuntimeException wrapRuntime(Throwable exception) {
        if (exception instanceof RuntimeException) {
            return (RuntimeException) exception;
        }
        return new IllegalStateException(exception);
    }

    /**
     * 抛出异常：Error及运行时异常直接抛出，其它异常包装后抛出
     *
     * @param throwable 异常
     */
    public static void wrapAndThrow(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        throw wrapRuntime(throwable);
    }

    /**
     * 获取异常的根原因
     *
     * @param throwable 异常
     * @return 最底层的cause，没有cause时为异常本身
     */
    public static Throwable getRootCause(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }

    /**
     * 获取异常根原因的信息
     *
     * @param throwable 异常
     * @return 根原因的信息，无信息时为其类名
     */
    public static String getCauseMsg(Throwable throwable) {
        Throwable root = getRootCause(throwable);
        if (root == null) {
            return null;
        }
        return root.getMessage() == null ? root.getClass().getName() : root.getMessage();
    }
}
