/*
 * Builds one operation-log record per request and finishes it when the handler either succeeds or
 * throws. Before handlers run, globalAttributes fills an OperationLogVO from the URI, optional
 * per-URL settings in a Redis hash, the client IP, the current user and the body and form
 * parameters. It stores the record in a ThreadLocal and puts its id in a "logId" request
 * attribute. beforeBodyWrite marks the record as successful, adds the response body and logs it;
 * handleException adds the stack trace, logs and rethrows. Both remove the ThreadLocal entry.
 */
package com.dradanex.boot.log.interceptor;

import cn.hutool.extra.servlet.ServletUtil;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.log.model.bo.OperationLogVO;
import com.dradanex.boot.util.JSONUtil;
import com.dradanex.boot.wrapper.CloudtRequestWrapper;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.nimbusds.jose.shaded.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.MethodParameter;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
@ConditionalOnProperty(prefix = "elitesland.log.operation-log", name = "enabled", havingValue = "true")
@ConditionalOnBean(LogProperties.class)
public class OperationLogResponseBodyAdvice implements ResponseBodyAdvice<Object> {

    private static final Logger log = LogManager.getLogger(OperationLogResponseBodyAdvice.class);

    /**
     * Each thread holds its own record on this shared advice instance. It is set at the end of
     * globalAttributes and cleared by whichever finishing method runs.
     */
    private final ThreadLocal<OperationLogVO> paramThreadLocal = new ThreadLocal<OperationLogVO>();


    private final RedisTemplate redisTemplate;

    public OperationLogResponseBodyAdvice(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    // 如果需要在请求处理之前进行某些全局操作，可以使用@ModelAttribute注解定义一个方法
    @ModelAttribute
    public void globalAttributes(HttpServletRequest request) {
        String OPERATION_CONFIG_KEY = "OPERATION-CONFIG-KEY";
        //获取请求的URI
        String requURI = request.getRequestURI();
        // With a blank URI no record is created, so neither finishing method logs anything for
        // this request.
        if (requURI == null || StringUtils.isBlank(requURI)) return;

        //像actuator这种系统接口不进行拦截
        if (requURI.contains("/actuator")) return;

        //初始化参数bean
        OperationLogVO operationLogVO = new OperationLogVO();
        operationLogVO.setOperationUrl(requURI);


        // The ThreadLocal is set only as the last step, so any exception in here leaves no record
        // and the request continues unlogged.
        try {
            //从redis中读取该url对应的操作配置
            boolean isStandkey = redisTemplate.opsForHash().hasKey(OPERATION_CONFIG_KEY, requURI);
            // The hash field is the exact request URI. Without a field, sysModel, triggerTerminal
            // and operationType stay unset.
            if (isStandkey) {
                // Hash values must be JSON strings. Any other stored type fails the cast and is
                // caught below.
                String ocObj = (String) redisTemplate.opsForHash().get(OPERATION_CONFIG_KEY, requURI);
                Map ocMap = JSONUtil.json2Obj(ocObj, HashMap.class);

                // A key that is present with a JSON null value makes toString throw, and that is
                // also caught below.
                if (ocMap.containsKey("sysModel")) {operationLogVO.setSysModel(ocMap.get("sysModel").toString());}

                if (ocMap.containsKey("triggerTerminal")) {operationLogVO.setTriggerTerminal(ocMap.get("triggerTerminal").toString());}

                if (ocMap.containsKey("operationType")) {operationLogVO.setOperationType(ocMap.get("operationType").toString());}
            }

            /* 通用部分 */
            //获取请求的IP
            operationLogVO.setOperationIp(ServletUtil.getClientIP(request));

            //获取用户信息（从spring security获取）
            GeneralUserDetails generalUserDetails = SecurityContextUtil.currentUser();
            if (generalUserDetails != null) {
                operationLogVO.setOperationUser(generalUserDetails.getUsername());
            }

            //获取参数
            String requestParam = "";
            // The body can be read again only through this wrapper. For other request types, only
            // form parameters are recorded.
            if (request instanceof CloudtRequestWrapper) {
                CloudtRequestWrapper wrapper = (CloudtRequestWrapper) request;
                String body = wrapper.getBodyString();
                if (StringUtils.isNotBlank(body)) {
                    String finalBody = removeControlCharacters(body);
                    requestParam = "request body param :" + finalBody;
                }
            }
            Map<String, String[]> formMap = request.getParameterMap();
            // With both kinds present the text is "request body param :{...}; request form param:
            // {...}". With neither, it stays empty.
            if (formMap.size() > 0) {
                if (StringUtils.isNotBlank(requestParam)) {
                    requestParam = requestParam + "; " + "request form param: " + JSONObject.toJSONString(request.getParameterMap());
                } else {
                    requestParam = "request form param: " + JSONObject.toJSONString(request.getParameterMap());
                }
            }
            operationLogVO.setRequestParam(requestParam);


            //当前时间
            operationLogVO.setOperationTime(LocalDateTime.now());
            // The same random id also goes into the "logId" request attribute, so other code on
            // this request can refer to this record.
            String logId = UUID.randomUUID().toString();
            operationLogVO.setLogId(logId);
            operationLogVO.setRequestMethod(request.getMethod());


            //将logId放到request中
            request.setAttribute("logId", logId);
            // Only a fully built record reaches the ThreadLocal.
            paramThreadLocal.set(operationLogVO);
        } catch (Exception e) {
            log.error("获取" + requURI + "信息出错", e);
        }
    }

    /**
     * 过滤不可见字符
     *
     * @param input 输入字符串
     * @return 只包含可见字符的字符串
     */
    public String removeControlCharacters(String input) {
        if (input == null) {
            return null;
        }
        // \p{C} covers control, format, surrogate, private-use and unassigned code points, so
        // "a\tb\n" becomes "ab".
        return input.replaceAll("\\p{C}", "");
    }


    // 这是 ResponseBodyAdvice 接口的方法，用于判断是否对当前返回值执行切入逻辑
    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // 返回 true 表示当前控制器方法支持响应体切入逻辑
        return true;
    }

    /**
     * Catches any Exception from handlers this advice applies to. It records and logs the failure,
     * then throws the same exception again, so no ResponseEntity is ever returned from here.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<String> handleException(Exception ex) {
        // 自定义异常处理逻辑
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        String message = ex.getMessage();


        // No record exists for skipped URIs or when building the record failed, so in those cases
        // nothing is logged here.
        if (paramThreadLocal.get() != null) {
            OperationLogVO operationLogVO = paramThreadLocal.get();

            operationLogVO.setOperationStatus("失败");
            operationLogVO.setExceptionDesc(getExceptionAllInfo(ex));
            log.error("执行接口" + operationLogVO.getOperationUrl() + "失败", ex);
            log.error("执行接口" + operationLogVO.getOperationUrl() + "失败,日志信息:" + operationLogVO.toString());
            // Clearing the entry stops a pooled thread from carrying this record into its next
            // request.
            paramThreadLocal.remove();

        }


        // 记录日志后交由框架按原有规则处理异常
        throw rethrow(ex);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E {
        throw (E) t;
    }

    /**
     * Returns the full printed stack trace, decoded with the platform default charset. If writing
     * it fails, it falls back to the exception message.
     */
    public String getExceptionAllInfo(Exception ex) {
        ByteArrayOutputStream out = null;

        PrintStream pout = null;

        String ret = "";

        try {
            out = new ByteArrayOutputStream();

            pout = new PrintStream(out);

            ex.printStackTrace(pout);

            ret = new String(out.toByteArray());

            out.close();

        } catch (Exception e) {
            return ex.getMessage();
        } finally {
            if (pout != null) {

                pout.close();

            }
        }

        return ret;
    }


    // 这是 ResponseBodyAdvice 接口的方法，用于在响应体写入前执行自定义逻辑
    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request, ServerHttpResponse response) {


        // 在此处执行响应体切入逻辑
        if (paramThreadLocal.get() != null) {
            // A record is present only when globalAttributes finished for this thread and no
            // exception handler has already consumed it.
            OperationLogVO operationLogVO = paramThreadLocal.get();
            operationLogVO.setOperationStatus("成功");

            // With a null body, responseParam is left unset. Otherwise it is the body's toString,
            // not its serialized JSON.
            if (body != null) {
                operationLogVO.setResponseParam(body.toString());
            }

            log.info("执行API 接口" + operationLogVO.getOperationUrl() + "成功,日志信息:" + operationLogVO.toString());

            paramThreadLocal.remove();
        }

        // The body is passed through unchanged. This advice only observes the response.
        return body;
    }
}
