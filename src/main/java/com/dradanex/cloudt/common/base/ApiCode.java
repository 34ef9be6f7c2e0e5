/*
 * Defines the fixed set of API status codes, each pairing an integer code with a default message.
 * Codes are either three-digit values in the HTTP style or six-digit values whose first three
 * digits repeat an existing three-digit code, such as 404001 under 404. getApiCode turns a number
 * back into its constant, and getMsgFriendly chooses the text shown to users, which can differ
 * from getMsg or be null.
 */
package com.dradanex.cloudt.common.base;

/**
 * API调用状态码,主要分为系统类,HTTP类以及应用类:<br>
 * <ol>
 *     <li>系统类状态码以50开始;</li>
 *     <li>HTTP类遵循HTTP规范状态码</li>
 * </ol><br>
 *
 *
 */
public enum ApiCode {
    //------------------------------------ 成功 ------------------------------------
    /**
     * 成功
     */
    SUCCESS(200, "操作成功"),

    //------------------------------------ 重定向 ------------------------------------
    /**
     * 302 重定向
     */
    REDIRECT(302, "重定向"),

    //------------------------------------ 请求错误 ------------------------------------
    /**
     * 请求有误
     */
    BAD_REQUEST(400, "请求有误"),
    /**
     * 请求参数解析异常
     */
    PARAMETER_PARSE_EXCEPTION(400001, "请求参数解析异常"),
    /**
     * 请求参数校验异常
     */
    PARAMETER_EXCEPTION(400002, "请求参数校验异常"),
    /**
     * 认证授权异常
     */
    AUTHENTICATION_EXCEPTION(400003, "认证授权异常"),
    /**
     * 验证错误 Hibernate validator
     */
    VALIDATE_FAILED(400004, "参数校验失败"),

    /**
     * 未认证（签名错误）
     */
    UNAUTHORIZED(401, "未登录或token已经过期"),
    /**
     * 没有后台权限
     */
    NOT_PERMISSION(403, "没有权限"),
    /**
     * 404
     */
    NOT_FOUND(404, "你请求的资源不存在"),
    /**
     * 资源未找到
     */
    NOT_FOUND_DATA(404001, "数据不存在"),
    /**
     * 不支持的提交方式
     */
    METHOD_NOT_SUPPORT(405, "请求方式不支持"),
    /**
     * 客户端无法接受的数据类型
     */
    NOT_ACCEPTABLE(406, "无法接收的数据类型"),
    /**
     * 请求实体过大
     */
    REQUEST_ENTITY_TOO_LARGE(413, "请求体过大"),
    /**
     * 请求url过长
     */
    REQUEST_URL_TOO_LONG(414, "请求路径过长"),
    /**
     * 不支持的格式
     */
    UNSUPPORTED_MEDIA_TYPE(415, "不支持的格式"),
    /**
     * 请求太过频繁
     */
    REQUEST_TOO_MANY(429, "请求太过频繁"),
    /**
     * 不合法的签名
     */
    SIGNATURE_ERROR(461, "签名校验不通过"),

    /**
     *操作失败
     */
     FAIL(500, "操作失败"),
    /**
     * 未实现
     */
    NOT_IMPLEMENTED(501, "未实现"),
    /**
     * 系统异常
     */
    SYSTEM_EXCEPTION(500001, "系统异常"),
    /**
     * 数据库访问异常
     */
    DATABASE_EXCEPTION(500002, "数据库访问异常"),
    /**
     * ES访问异常
     */
    ELASTICSEARCH_EXCEPTION(500003, "Elasticsearch访问异常"),

    /**
     * 服务繁忙
     */
    SYSTEM_BUSY(503, "服务器正忙"),
    /**
     * 系统访问用户过多
     */
    VISITOR_TOO_MANY(503001, "访问用户过多"),
    /**
     * 线程池溢出
     */
    THREAD_POOL_OVERFLOW(503002, "线程池溢出"),
    /**
     * 没有有效的服务提供者
     */
    NO_PROVIDER(503003, "没有有效的服务提供者"),
    /**
     * 服务提供异常
     */
    PROVIDER_EXCEPTION(503004, "服务提供者异常"),

    /**
     * 网关超时
     */
    GATEWAY_TIMEOUT(504, "网关超时"),
    /**
     * 请求超时
     */
    REQUEST_TIMEOUT(504001, "请求超时"),

    /**
     * 业务处理异常
     */
    BUSINESS_EXCEPTION(900, "业务处理异常");
    /**
     * 状态码
     */
    private final int code;
    /**
     * 消息
     */
    private final String msg;

    /**
     * Runs once per constant when the enum is loaded; both fields are final, so a constant's code
     * and message never change afterwards.
     */
    ApiCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * 根据code 生成枚举
     *
     * @param code 状态code
     * @return 状态信息
     */
    public static ApiCode getApiCode(int code) {
        // Scans every constant in declaration order and returns the first whose code matches; no
        // two constants share a code, so at most one can match.
        ApiCode[] ecs = ApiCode.values();
        for (ApiCode ec : ecs) {
            if (ec.getCode() == code) {
                return ec;
            }
        }
        // Any unknown code, such as 402 or 999, falls back to FAIL (500), so a caller cannot tell
        // an unknown code from a real 500.
        return FAIL;
    }

    /**
     * 获取状态码
     *
     * @return 返回状态码
     */
    public int getCode() {
        return this.code;
    }

    /**
     * 获取消息
     *
     * @return 返回消息
     */
    public String getMsg() {
        return this.msg;
    }

    /**
     * 获取友好消息
     *
     * @return 返回消息
     */
    public String getMsgFriendly() {
        // Only the cases listed here replace or suppress the stored message; every other constant
        // keeps its getMsg text.
        switch (this) {
            case SUCCESS:
                return SUCCESS.getMsg();
            case UNAUTHORIZED:
                return "暂未登录或认证已过期，请重新登录";
            case NOT_PERMISSION:
                return "没有权限";
            // NOT_FOUND (404) and NOT_FOUND_DATA (404001) get the same text, so clients can only
            // tell them apart by code.
            case NOT_FOUND:
            case NOT_FOUND_DATA:
                return "数据不存在";
            case PARAMETER_PARSE_EXCEPTION:
                return "数据格式不正确";
            // Returning null lets ApiResult.result treat the message as blank and build one from
            // the error number instead, so no internal detail reaches the user.
            case SYSTEM_EXCEPTION: // 系统异常不返回信息
                return null;
            default:
                return this.getMsg();
        }
    }
}
