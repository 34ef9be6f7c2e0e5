/*
 * Turns exceptions thrown while handling web requests into ApiResult JSON bodies, with one handler
 * per exception family and a catch-all for everything else. Most handlers first call printError,
 * which sets a JSON content type, logs the request URL and the exception, and returns a
 * timestamp-based error number that goes into the result. A stack trace is added to the result
 * only when the global exceptionDetailToData property is true. Business exceptions and the
 * catch-all first offer the exception to CustomExceptionTranslate beans, which are loaded lazily
 * and cached. The HTTP status is set to 401 only on the unauthorized paths; every other path
 * leaves the status as it is.
 */
package com.dradanex.boot.web.exception;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.exceptions.ExceptionUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.exception.CustomExceptionTranslate;
import com.dradanex.boot.web.config.CloudtExceptionProperties;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.web.HttpMediaTypeException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * 全局异常处理器
 *
 */
@SuppressWarnings("ALL")
@ControllerAdvice
@ConditionalOnBean(CloudtExceptionProperties.class)
public class GlobalExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);
    /**
     * 异常配置属性
     */
    private final CloudtExceptionProperties exceptionProperties;
    /**
     * 自定义异常处理
     */
    private List<CustomExceptionTranslate> exceptionTranslates;

    /**
     * 构造函数
     *
     * @param exceptionProperties 异常配置属性
     */
    public GlobalExceptionHandler(final CloudtExceptionProperties exceptionProperties) {
        // Kept only so that exceptionToData can read the global setting on each call, which lets a
        // change to the properties object take effect without rebuilding this handler.
        this.exceptionProperties = exceptionProperties;
    }


    /**
     * httpMessageNotReadableException.
     *
     * @param request               request
     * @param response              response
     * @param httpMessageNotReadableException httpMessageNotReadableException
     * @return response
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    @ResponseBody
    public ApiResult<String> handleHttpMessageNotReadableException(final HttpServletRequest request,
                                                                   final HttpServletResponse response,
                                                                   final HttpMessageNotReadableException httpMessageNotReadableException) {
        // The description text goes only to the log; the response carries only the code, the error
        // number and the optional stack trace.
        String errorNo = printError(request, response, httpMessageNotReadableException, "请求数据格式有误");

        return ApiResult.fail(ApiCode.PARAMETER_PARSE_EXCEPTION, errorNo, stackTrace(httpMessageNotReadableException), null, null);
    }

    /**
     * httpRequestMethodNotSupportedException.
     *
     * @param request                     request
     * @param response                    response
     * @param httpRequestMethodNotSupportedException httpRequestMethodNotSupportedException
     * @return response
     */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    @ResponseBody
    public ApiResult<String> handleHttpRequestMethodNotSupportedException(final HttpServletRequest request,
                                                                           final HttpServletResponse response,
                                                                           final HttpRequestMethodNotSupportedException httpRequestMethodNotSupportedException) {
        String errorNo = printError(request, response, httpRequestMethodNotSupportedException, "请求方式有误");

        // The last argument is null, so no readable message is added and the client relies on the
        // METHOD_NOT_SUPPORT code.
        return ApiResult.fail(ApiCode.METHOD_NOT_SUPPORT, errorNo, stackTrace(httpRequestMethodNotSupportedException), null, null);
    }

    /**
     * httpMediaTypeNotAcceptableException.
     *
     * @param request               request
     * @param response              response
     * @param httpMediaTypeNotAcceptableException httpMediaTypeNotAcceptableException
     * @return response
     */
    @ExceptionHandler({HttpMediaTypeNotAcceptableException.class, HttpMediaTypeNotSupportedException.class})
    @ResponseBody
    public ApiResult<String> handleHttpMediaTypeNotAcceptableException(final HttpServletRequest request,
                                                                        final HttpServletResponse response,
                                                                        final HttpMediaTypeException httpMediaTypeNotAcceptableException) {
        // One method serves both media-type exceptions through their common supertype
        // HttpMediaTypeException, which provides getSupportedMediaTypes.
        String errorNo = printError(request, response, httpMediaTypeNotAcceptableException, "请求媒体类型有误");
        // An empty or null list gives a generic message. Otherwise the supported types are joined
        // by Spring's MediaType.toString, so a list of application/json and text/plain yields
        // "仅支持以下Content-Type:application/json, text/plain".
        String errorMsg = CollUtil.isEmpty(httpMediaTypeNotAcceptableException.getSupportedMediaTypes())
                ? "不支持的Content-Type"
                : "仅支持以下Content-Type:" + MediaType.toString(httpMediaTypeNotAcceptableException.getSupportedMediaTypes());

        return ApiResult.fail(ApiCode.UNSUPPORTED_MEDIA_TYPE, errorNo, stackTrace(httpMediaTypeNotAcceptableException), null, errorMsg);
    }


    /**
     * httpClientErrorException.
     *
     * @param request                   request
     * @param response                  response
     * @param httpClientErrorException httpClientErrorException
     * @return response
     */
    @ExceptionHandler(HttpClientErrorException.class)
    @ResponseBody
    public ApiResult<String> handleHttpClientErrorException(final HttpServletRequest request,
                                                            final HttpServletResponse response,
                                                            final HttpClientErrorException httpClientErrorException) {
        String errorNo = printError(request, response, httpClientErrorException, "客户端请求异常");
        String msg = null;
        // Only a 401 from the remote call changes the local HTTP status and gets a message. The ==
        // test works because HttpStatus is an enum.
        if (httpClientErrorException.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            msg = "暂未登录或token已经过期";
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
        }

        // The remote numeric status becomes the result code as it stands, so a remote 404 gives
        // code 404 with a null message.
        return ApiResult.fail(httpClientErrorException.getRawStatusCode(), errorNo, stackTrace(httpClientErrorException), null, msg);
    }

    /**
     * argumentInvalidException.
     *
     * @param request           request
     * @param response          response
     * @param exception exception
     */
    @ExceptionHandler({
            // An IllegalArgumentException can also arrive here from handleException, when it is
            // the root cause of a wrapping exception.
            IllegalArgumentException.class,
            MethodArgumentNotValidException.class,
            MissingServletRequestParameterException.class,
            ConstraintViolationException.class,
            ValidationException.class})
    @ResponseBody
    public ApiResult<String> handleArgumentInvalidException(final HttpServletRequest request,
                                                            final HttpServletResponse response,
                                                            final Exception exception) {
        // None of the branches below include a stack trace; only the message built from the
        // validation details is returned.
        String errorNo = printError(request, response, exception, "参数校验不通过");

        if (exception instanceof IllegalArgumentException) {
            return ApiResult.fail(ApiCode.PARAMETER_EXCEPTION, errorNo, null, null, exception.getMessage());
        }

        if (exception instanceof MethodArgumentNotValidException) {
            MethodArgumentNotValidException e = (MethodArgumentNotValidException) exception;
            // Default messages of all binding errors are joined with ";". Two field errors, "name
            // required" and "age too large", give "name required;age too large". An empty error
            // list gives an empty string.
            String msg = e.getBindingResult().getAllErrors().stream()
                    .map(DefaultMessageSourceResolvable::getDefaultMessage).collect(Collectors.joining(";"));

            return ApiResult.fail(ApiCode.PARAMETER_EXCEPTION, errorNo, null, null, msg);
        }

        if (exception instanceof MissingServletRequestParameterException) {
            MissingServletRequestParameterException e = (MissingServletRequestParameterException) exception;
            String field = e.getParameterName();

            // For a missing parameter named "id", the message is "id为空".
            return ApiResult.fail(ApiCode.PARAMETER_EXCEPTION, errorNo, null, null, field + "为空");
        }

        // This check must stay ahead of the ValidationException check, because
        // ConstraintViolationException is a subclass of ValidationException and would otherwise
        // lose its per-violation messages.
        if (exception instanceof ConstraintViolationException) {
            ConstraintViolationException e = (ConstraintViolationException) exception;
            // Violation messages are joined with ";" in the iteration order of the violation set,
            // which is not guaranteed to be stable.
            String msg = e.getConstraintViolations().stream()
                    .map(ConstraintViolation::getMessage).collect(Collectors.joining(";"));

            return ApiResult.fail(ApiCode.PARAMETER_EXCEPTION, errorNo, null, null, msg);
        }

        if (exception instanceof ValidationException) {
            return ApiResult.fail(ApiCode.PARAMETER_EXCEPTION, errorNo, null, null, exception.getMessage());
        }

        return ApiResult.fail(ApiCode.PARAMETER_EXCEPTION, errorNo, null, null, ExceptionUtil.getRootCause(exception).getMessage());
    }

    /**
     * 参数绑定异常处理
     *
     * @param request              请求
     * @param response             返回
     * @param bindException bindException
     * @return 结果
     */
    @ExceptionHandler(BindException.class)
    @ResponseBody
    public ApiResult<String> handleBindException(final HttpServletRequest request,
                                                 final HttpServletResponse response,
                                                 final BindException bindException) {
        String errorNo = printError(request, response, bindException, "请求参数有误");

        // A fixed message is returned instead of the field errors, unlike the
        // MethodArgumentNotValidException branch above.
        return ApiResult.fail(ApiCode.PARAMETER_PARSE_EXCEPTION, errorNo, stackTrace(bindException), null, "请求参数有误");
    }

    /**
     * 异常处理
     *
     * @param request           请求
     * @param response          返回
     * @param businessException 异常
     * @return 返回结果
     */
    @ExceptionHandler(value = BusinessException.class)
    @ResponseBody
    public ApiResult<String> handleBusinessException(final HttpServletRequest request,
                                                     final HttpServletResponse response,
                                                     final BusinessException businessException) {
        // Translators get the first chance, before this method logs anything. If one returns a
        // result, the logging below is skipped and customTranslate logs only when the translator
        // left the error number empty.
        final ApiResult<String> resultApiResult = customTranslate(request, response, businessException);
        if (resultApiResult != null) {
            return resultApiResult;
        }

        String errorNo = printError(request, response, businessException, "业务异常");
        // An explicit numeric code takes precedence over the ApiCode, and this path never sets the
        // 401 HTTP status.
        if (businessException.getCode() != null) {
            return ApiResult.fail(businessException.getCode(), errorNo, stackTrace(businessException), null, businessException.getMessage());
        }

        ApiCode apiCode = businessException.getApiCode();
        // A business exception without any code falls back to ApiCode.FAIL. An ApiCode whose
        // numeric code is 401 also sets the HTTP status to 401.
        if (apiCode == null) {
            apiCode = ApiCode.FAIL;
        } else if (apiCode.getCode() == HttpStatus.UNAUTHORIZED.value()) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
        }
        return ApiResult.fail(apiCode, errorNo, stackTrace(businessException), null, businessException.getMessage());
    }

    /**
     * resourceAccessException.
     *
     * @param request               request
     * @param response              response
     * @param resourceAccessException resourceAccessException
     * @return response
     */
    @ExceptionHandler(ResourceAccessException.class)
    @ResponseBody
    public ApiResult<String> handleResourceAccessException(final HttpServletRequest request,
                                                            final HttpServletResponse response,
                                                            final ResourceAccessException resourceAccessException) {
        String errorNo = printError(request, response, resourceAccessException, "请求资源异常");

        return ApiResult.fail(ApiCode.SYSTEM_EXCEPTION, errorNo, stackTrace(resourceAccessException), null, null);
    }

    /**
     * 默认异常处理
     *
     * @param request   请求
     * @param response  返回
     * @param exception 异常
     * @return 返回结果
     */
    @ExceptionHandler({Exception.class})
    @ResponseBody
    public ApiResult<String> handleException(final HttpServletRequest request,
                                             final HttpServletResponse response,
                                             final Exception exception) {
        // Hutool's getRootCause follows the cause chain to its deepest element. For example, a
        // wrapper whose cause is a BusinessException is handled as that BusinessException, with
        // its code and message.
        Throwable rootCause = ExceptionUtil.getRootCause(exception);
        if (rootCause instanceof BusinessException) {
            return handleBusinessException(request, response, (BusinessException) rootCause);
        } else if (rootCause instanceof IllegalArgumentException) {
            // The unwrapped root cause is passed on, so the client sees the
            // IllegalArgumentException's own message, not the wrapper's.
            return handleArgumentInvalidException(request, response, (Exception) rootCause);
        }

        // Unlike the reroutes above, translators here receive the original outer exception, not
        // its root cause.
        final ApiResult<String> resultApiResult = customTranslate(request, response, exception);
        if (resultApiResult != null) {
            return resultApiResult;
        }

        String errorNo = printError(request, response, exception, "系统异常");
        // Unmatched exceptions give SYSTEM_EXCEPTION with no readable message, only the error
        // number and, if enabled, the stack trace.
        return ApiResult.fail(ApiCode.SYSTEM_EXCEPTION, errorNo, stackTrace(exception), null, null);
    }

    /**
     * 自定义异常转换
     *
     * @param request  请求
     * @param response 返回
     * @param throwable 异常
     * @return 转换后
     */
    @SuppressWarnings("unchecked")
    private ApiResult<String> customTranslate(final HttpServletRequest request,
                                              final HttpServletResponse response,
                                              final Throwable throwable) {
        // The translator list is built once, on the first call that reaches this point. It is
        // cached for the lifetime of this bean, so translators registered after that first lookup
        // are never seen.
        if (exceptionTranslates == null) {
            ObjectProvider<CustomExceptionTranslate> translates = SpringContextHolder.getObjectProvider(CustomExceptionTranslate.class);
            // 先收集完整再发布，避免并发请求读到未填充完的列表
            List<CustomExceptionTranslate> loaded = new ArrayList<>(8);
            // Translators are kept in the order the ObjectProvider yields them, and the first
            // supporting translator that returns a non-null result wins.
            for (CustomExceptionTranslate translate : translates) {
                loaded.add(translate);
            }
            exceptionTranslates = loaded;
        }

        // With no translators, null is returned, which tells both callers to continue with their
        // own handling.
        if (exceptionTranslates.isEmpty()) {
            return null;
        }

        for (CustomExceptionTranslate exceptionTranslate : exceptionTranslates) {
            if (!exceptionTranslate.support(throwable)) {
                continue;
            }

            // A supporting translator may still return null, in which case the loop moves on to
            // the next translator.
            final ApiResult apiResult = exceptionTranslate.translate(throwable);
            // 自定义异常处理，不再处理
            if (apiResult != null) {
                // A translator result carrying the unauthorized code is mirrored into the HTTP
                // status, matching the built-in 401 paths.
                if (apiResult.getCode() == ApiCode.UNAUTHORIZED.getCode()) {
                    response.setStatus(apiResult.getCode());
                }
                // An error number is generated and logged only when the translator supplied none.
                // It is written into the translator's own result object, and the log description
                // names the translator class.
                if (apiResult.getErrorNo() == null) {
                    String errorNo = printError(request, response, throwable, exceptionTranslate.getClass().getName() + "处理异常");
                    apiResult.setErrorNo(errorNo);
                }
                // The result is rebuilt as ApiResult<String>, so a translator must put a String or
                // null in data, otherwise the cast fails with ClassCastException.
                return ApiResult.result(apiResult.getCode(), apiResult.getErrorNo(), apiResult.getMsg(),
                        apiResult.getErrorMsg(), (String) apiResult.getData());
            }
        }

        return null;
    }

    /**
     * Pattern yields a 17-digit number: four digits of year, two each for month, day, hour, minute
     * and second, and three for milliseconds. The time is taken from the system clock in the
     * default time zone.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    /**
     * 打印异常错误调试信息
     *
     * @param request 请求
     * @param response 返回
     * @param throwable 异常
     * @param description 描述
     * @return error编号
     */
    private String printError(final HttpServletRequest request,
                              final HttpServletResponse response,
                              final Throwable throwable,
                              final String description) {
        // Every path that logs through here also gets a JSON content type. The translator path
        // that supplies its own error number skips this call.
        response.setContentType("application/json");
        // The same number appears in the log line and the response, so a client-reported number
        // can be matched to its stack trace in the log.
        String errorNo = FORMATTER.format(LocalDateTime.now());

        // A request without a query string logs the second placeholder as null.
        log.warn("请求地址：{}, {}", request.getRequestURL(), request.getQueryString());
        String msg = description + "，错误号：" + errorNo;
        // Passing the throwable as the last argument makes SLF4J log its full stack trace after
        // the message.
        log.warn(msg, throwable);

        return errorNo;
    }

    /**
     * 堆栈异常信息
     *
     * @param throwable 异常
     * @return 堆栈信息
     */
    private String stackTrace(final Throwable throwable) {
        if (!exceptionToData()) {
            return null;
        }

        // Hutool treats a negative limit as no limit, so the whole stack trace text is returned
        // without truncation.
        return ExceptionUtil.stacktraceToString(throwable, -1);
    }

    /**
     * 是否将异常详情返回到数据中
     *
     * @return T:是，F:否
     */
    private boolean exceptionToData() {
        // The global section is assumed to be non-null. A null flag counts as false, which also
        // avoids a NullPointerException when the Boolean is unboxed.
        Boolean toData = exceptionProperties.getGlobal().getExceptionDetailToData();

        return toData != null && toData;
    }
}
