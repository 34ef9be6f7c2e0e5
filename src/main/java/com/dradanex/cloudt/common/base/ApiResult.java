package com.dradanex.cloudt.common.base;

import com.dradanex.boot.exception.BusinessException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API接口返回结果统一封装类
 *
 * @param <T> result类型
 *
 */
@JsonIgnoreProperties({"source", "displayType", "detail"})
public class ApiResult<T> extends BaseResult<T, ApiResult<T>> {
    private static final Logger logger = LoggerFactory.getLogger(ApiResult.class);
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 7722914707623525357L;
    /**
     * 状态码 msg参数转换函数
     * (状态码,错误号) -> 错误消息
     */
    private static BiFunction<Integer, String, String> errorMsgConvert = (code, errorNo) -> {
        return errorNo == null ? null : "系统出现异常,错误号:" + errorNo + ", 请联系管理员";
    };
    /**
     * 业务消息说明<br>
     * 1、正常情况下当{@link ApiCode#msg}为友好为用户提示细则; 具体系统内部业务流程消息放入该属性，如，业务执行返回的消息<br>
     * 2、返回给用户统一为 ***操作成功或失败***
     */
    @ApiModelProperty(value = "错误详细信息")
    private String errorMsg;
    /**
     * 错误来源
     */
    @ApiModelProperty(value = "错误来源")
    private ErrorSource source;
    /**
     * 用户反馈错误类型
     */
    @ApiModelProperty(value = "显示类型")
    private ErrorDisplayType displayType;
    /**
     * 错误细节
     */
    @ApiModelProperty(value = "详细错误信息")
    private ErrorDetail detail;
    /**
     * 链路跟踪ID
     */
    @ApiModelProperty(value = "链路跟踪ID")
    private String traceId;

    public ApiResult() {
        super.setTime(new Date());
    }

    /**
     * 获取错误详细信息
     *
     * @return 业务信息说明
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * 设置 业务信息说明
     *
     * @param errorMsg 业务信息说明
     * @return this
     */
    public ApiResult<T> setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    /**
     * 设置 业务信息说明
     *
     * @param errorMsg 业务信息说明
     * @return this
     */
    public ApiResult<T> errorMsg(String errorMsg) {
        return this.setErrorMsg(errorMsg);
    }

    /**
     * 获取错误来源
     *
     * @return 错误来源
     */
    public ErrorSource getSource() {
        return source;
    }

    /**
     * 设置错误来源
     *
     * @param source 错误来源
     * @return this
     */
    public ApiResult<T> setSource(ErrorSource source) {
        this.source = source;
        return this;
    }

    /**
     * 设置错误来源
     *
     * @param source 错误来源
     * @return this
     */
    public ApiResult<T> source(ErrorSource source) {
        this.source = source;
        return this;
    }

    /**
     * 获取错误显示方式
     *
     * @return 错误显示方式
     */
    public ErrorDisplayType getDisplayType() {
        return displayType;
    }

    /**
     * 设置错误显示方式
     *
     * @param displayType 错误显示方式
     * @return this
     */
    public ApiResult<T> setDisplayType(ErrorDisplayType displayType) {
        this.displayType = displayType;
        return this;
    }

    /**
     * 设置错误显示方式
     *
     * @param displayType 错误显示方式
     * @return this
     */
    public ApiResult<T> displayType(ErrorDisplayType displayType) {
        this.displayType = displayType;
        return this;
    }

    /**
     * 设置错误详情
     *
     * @param detail 错误详情
     * @return this
     */
    public ApiResult<T> setDetail(ErrorDetail detail) {
        this.detail = detail;
        return this;
    }

    /**
     * 设置错误详情
     *
     * @param detail 错误详情
     * @return this
     */
    public ApiResult<T> detail(ErrorDetail detail) {
        this.detail = detail;
        return this;
    }

    /**
     * 获取错误详情
     *
     * @return 错误详情
     */
    public ErrorDetail getDetail() {
        return detail;
    }

    /**
     * 获取trace id
     *
     * @return trace id
     */
    public String getTraceId() {
        return traceId;
    }

    /**
     * 设置trace id
     *
     * @param traceId trace id
     * @return this
     */
    public ApiResult<T> setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    /**
     * 设置trace id
     *
     * @param traceId trace id
     * @return this
     */
    public ApiResult<T> traceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    /**
     * 是否失败
     *
     * @return T 失败; F 成功
     */
    public boolean isFailed() {
        return !super.isSuccess();
    }

    /**
     * 构建
     *
     * @param <T> 类型
     * @return 返回结果类
     */
    public static <T> ApiResult<T> builder() {
        return new ApiResult<>();
    }

    /**
     * 构建
     *
     * @return 返回结果类
     */
    @Override
    public ApiResult<T> build() {
        return this;
    }

    /**
     * 转换数据类型
     *
     * @return 返回结果类
     */
    public RpcResult<T> toRpcResult() {
        return new RpcResult<T>()
                .code(this.getCode())
                .msg(this.getMsg())
                .success(this.isSuccess())
                .errorNo(this.getErrorNo())
                .data(this.getData())
                .time(this.getTime());
    }

    /**
     * <p>
     * 计算数据,处理业务异常信息. <br>
     * 1、如果失败则抛出异常{@link BusinessException}<br>
     * 2、如果成功,则直接返回data
     * </p>
     *
     * @return 反馈数据
     */
    public T computeData() {
        return this.computeData(false);
    }

    /**
     * <p>
     * 计算数据,处理业务异常信息. <br>
     * 1、当ignoreFail为F时,如果失败则抛出异常{@link BusinessException}<br>
     * 2、当ignoreFail为T时,如果失败则记录日志并返回null<br>
     * 3、非以上条件,如果成功,则直接返回data
     * </p>
     *
     * @param ignoreFail 忽略失败,不抛出异常
     * @return 反馈数据
     */
    public T computeData(boolean ignoreFail) {
        if (this.isFailed()) {
            String msg = this.getMsg() == null ? this.getErrorMsg() : this.getMsg();
            if (ignoreFail) {
                logger.error("获取结果失败：{}", msg);
                return null;
            }
            throw new BusinessException(msg);
        }

        return this.getData();
    }

    /**
     * 映射为另外一个类型数据
     * @param mapper 转化计算
     * @param <R> 类型
     * @return 映射后的结果
     */
    public <R> ApiResult<R> map(@NotNull Function<T, R> mapper) {
        ApiResult<R> result = new ApiResult<>();
        result.setErrorMsg(this.getErrorMsg());
        result.setTraceId(this.getTraceId());
        result.setCode(this.getCode());
        result.setMsg(this.getMsg());
        result.setSuccess(this.isSuccess());
        result.setErrorNo(this.getErrorNo());
        if (this.isSuccess()) result.setData(mapper.apply(this.getData()));
        result.setTime(this.getTime());
        return result;
    }

    /**
     * 触发操作
     * @param consumer 消费者操作
     * @return the return
     */
    public ApiResult<T> peek(Consumer<T> consumer) {
        if (consumer == null) return this;
        if (this.isSuccess()) consumer.accept(this.getData());
        return this;
    }

    //-----------------------------------------------------------------

    /**
     * 结果翻译:主要根据是否成立来判断<br>
     * 1、如果成功调用ok无参结果;<br>
     * 2、如果失败调用fail无参结果
     *
     * @param suc 是否成功
     * @param <T> 返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> result(boolean suc) {
        if (suc) {
            return ok();
        } else {
            return fail();
        }
    }

    /**
     * 结果翻译:无返回数据<br>
     * 1、如果成功调用ok无参结果;<br>
     * 2、如果失败调用fail无参结果
     *
     * @param apiCode 返回枚举信息
     * @param <T>    返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> result(ApiCode apiCode) {
        return result(apiCode, null);
    }

    /**
     * 结果翻译:返回数据为result<br>
     * 1、如果成功调用ok有参结果;<br>
     * 2、如果失败调用fail有参结果
     *
     * @param apiCode 返回枚举信息
     * @param result 返回数据
     * @param <T>    返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> result(ApiCode apiCode, T result) {
        return result(apiCode, null, result);
    }

    /**
     * 结果翻译:最终调用函数<br>
     * 能够让调用者自定返回ApiCode中没有信息
     *
     * @param apiCode 返回枚举信息
     * @param msg    自定消息
     * @param result 返回数据
     * @param <T>    返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> result(ApiCode apiCode, String msg, T result) {
        return result(apiCode, null, msg, null, result);
    }

    /**
     * 结果翻译:最终调用函数<br>
     * 能够让调用者自定返回ApiCode中没有信息
     *
     * @param apiCode   返回枚举信息
     * @param msg      自定消息
     * @param result   返回数据
     * @param errorMsg 错误详细信息
     * @param errorNo  错误号
     * @param <T>      返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> result(ApiCode apiCode, String errorNo, String msg, String errorMsg, T result) {
        if (apiCode == null) apiCode = ApiCode.FAIL;

        final boolean success = apiCode == ApiCode.SUCCESS;
        String msgFriendly = isBlank(msg) ? apiCode.getMsgFriendly() : msg;
        if (isBlank(msgFriendly)) {
            msgFriendly = msgFormat(apiCode.getCode(), errorNo);
        }

        return ApiResult.<T>builder()
                .code(apiCode.getCode())
                .errorNo(errorNo)
                .msg(msgFriendly)
                .errorMsg(errorMsg)
                .success(success)
                .data(result)
                .build();
    }

    /**
     * 结果翻译:最终调用函数<br>
     * 能够让调用者自定返回ApiCode中没有信息
     *
     * @param code     返回编码
     * @param msg      自定消息
     * @param result   返回数据
     * @param errorNo  错误号
     * @param errorMsg 错误详细信息
     * @param <T>      返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> result(int code, String errorNo, String msg, String errorMsg, T result) {
        final boolean success = code >= 200 && code < 300;
        String msgFriendly = isBlank(msg) ? msgFormat(code, errorNo) : msg; // 如果消息为空则判断错误码
        return ApiResult.<T>builder()
                .code(code)
                .errorNo(errorNo)
                .msg(msgFriendly)
                .errorMsg(errorMsg)
                .data(result)
                .success(success)
                .build();
    }

    //-----------------------------------------------------------------

    /**
     * 成功结果翻译:最终调用函数<br>
     *
     * @param <T>    返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> ok() {
        return ok(null);
    }

    /**
     * 成功结果翻译:默认的错误状码,错误信息,返回数据
     *
     * @param result 返回数据
     * @param <T>    返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> ok(T result) {
        return result(ApiCode.SUCCESS, result);
    }
    /**
     * 成功结果翻译
     * @param <T> 类型
     * @param result 返回数据
     * @return Object
     */
    @SuppressWarnings("unchecked")
    public static <T> ApiResult<T> ok(T result, String msg) {
        return result(ApiCode.SUCCESS, msg, result);
    }

    /**
     * 成功结果翻译:默认的错误状码,错误信息,返回数据
     *
     * @param result 返回数据
     * @param <T>    返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<HashMap<String, T>> okMap(String key, T result) {
        HashMap<String, T> data = new HashMap<>(4);
        data.put(key, result);
        return ok(data);
    }

    /**
     * 成功、错误结果转Map
     *
     * @param result 返回结果
     * @return 反馈结果
     */
    public static Map<String, Object> toMap(ApiResult<?> result) {
        HashMap<String, Object> data = new HashMap<>(8);
        data.put("code", result.getCode());
        data.put("msg", result.getMsg());
        data.put("data", result.getData());
        data.put("success", result.isSuccess());
        data.put("time", result.getTime());
        return data;
    }

    /**
     * 失败结果翻译:默认的错误状码,错误信息,错误信息
     *
     * @param apiCode 返回消息
     * @param <T>    返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> fail(ApiCode apiCode) {
        return fail(apiCode, null);
    }

    /**
     * 失败结果翻译:默认的错误状码,错误信息,错误信息
     *
     * @param msg 返回消息
     * @param <T> 返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> fail(String msg) {
        return result(ApiCode.FAIL, msg, null);
    }

    /**
     * 失败结果翻译:默认的错误状码,错误信息,错误信息
     *
     * @param msg  返回消息
     * @param code 错误码
     * @param <T>  返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> fail(int code, String msg) {
        return result(code, null, msg, null, null);
    }

    /**
     * 错误结果翻译:默认的错误
     *
     * @param msg    返回消息
     * @param code   错误码
     * @param data   返回数据
     * @param errNo  错误单号
     * @param <T>    返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> fail(int code, String errNo, T data, String msg) {
        return fail(code, errNo, null, data,msg);
    }

    /**
     * 错误结果翻译:默认的错误
     *
     * @param msg      返回消息
     * @param code     错误码
     * @param data     返回数据
     * @param errNo    错误单号
     * @param errorMsg 错误详细信息
     * @param <T>      返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> fail(int code, String errNo, String errorMsg, T data, String msg) {
        return result(code, errNo, msg, errorMsg, data);
    }

    /**
     * 失败结果翻译
     *
     * @param apiCode 返回枚举信息
     * @param <T>    返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> fail(ApiCode apiCode, String msg) {
        if (ApiCode.SUCCESS == apiCode)
            throw new IllegalArgumentException("失败结果状态码不能为" + ApiCode.SUCCESS.getCode());
        return result(apiCode, msg, null);
    }

    /**
     * 失败结果翻译
     *
     * @param apiCode 返回枚举信息
     * @param result 输出内容
     * @param <T>    返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> fail(ApiCode apiCode, T result) {
        if (ApiCode.SUCCESS == apiCode)
            throw new IllegalArgumentException("失败结果状态码不能为" + ApiCode.SUCCESS.getCode());
        return result(apiCode, result);
    }

    /**
     * 失败结果翻译
     *
     * @param apiCode 返回枚举信息
     * @param result 输出内容
     * @param msg    内部人员排查错误的信息
     * @param <T>    返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> fail(ApiCode apiCode, T result, String msg) {
        if (ApiCode.SUCCESS == apiCode)
            throw new IllegalArgumentException("失败结果状态码不能为" + ApiCode.SUCCESS.getCode());
        return result(apiCode, msg, result);
    }

    /**
     * 错误结果翻译
     *
     * @param apiCode   返回枚举信息
     * @param result   输出内容
     * @param msg      内部人员排查错误的信息
     * @param errorMsg 错误详细信息
     * @param errorNo  错误单号
     * @param <T>      返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<T> fail(ApiCode apiCode, String errorNo, String errorMsg, T result, String msg) {
        if (ApiCode.SUCCESS == apiCode)
            throw new IllegalArgumentException("失败结果状态码不能为" + ApiCode.SUCCESS.getCode());
        return result(apiCode, errorNo, msg, errorMsg, result);
    }

    /**
     * 错误翻译:默认的错误状码,错误信息,错误信息
     *
     * @param key    错误键【错误名称】
     * @param result 返回消息
     * @param <T>    返回数据类型
     * @return 返回结果ApiResult
     */
    public static <T> ApiResult<HashMap<String, T>> fail(String key, T result) {
        HashMap<String, T> data = new HashMap<>(1);
        data.put(key, result);
        return result(ApiCode.FAIL, data);
    }

    /**
     * 错误翻译:默认的错误状码,错误信息
     *
     * @param <T> 返回数据类型
     * @return 返回结果
     */
    public static <T> ApiResult<T> fail() {
        return fail(ApiCode.FAIL);
    }

    /**
     * 无数据的返回信息
     *
     * @param <T> 返回数据类型
     * @return 返回结果
     */
    public static <T> ApiResult<T> noData() {
        return fail(ApiCode.NOT_FOUND_DATA);
    }

    /**
     * 设置消息转换函数
     *
     * @param errorMsgConvert 消息转换函数
     */
    public static void setErrorMsgConvert(BiFunction<Integer, String, String> errorMsgConvert) {
        ApiResult.errorMsgConvert = errorMsgConvert;
    }


    //---------------------------------------------------------

    /**
     * 是否空白
     *
     * @param str 字符串
     * @return T 是; F 否
     */
    private static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 返回消息格式化实现
     *
     * @param errNo 错误号
     * @return 格式化人友好的错误信息
     */
    private static String msgFormat(int code, String errNo) {
        if (isBlank(errNo)) return null;
        return errorMsgConvert.apply(code, errNo);
    }

    /**
     * To string string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        return "ApiResult{" +
                "errorMsg='" + errorMsg + "'" +
                ", baseResult='" + super.toString() + "'" +
                '}';
    }
}
