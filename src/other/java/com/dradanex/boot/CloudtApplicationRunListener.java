/*
 * Logs startup details once the application reports ready: elapsed time, a documentation URL if
 * one is found, and then the base URI handed to every LogStartedInfo bean. A static flag limits
 * this output to one time per class loader, and it happens only while SpringApplication's private
 * logStartupInfo field reads true. The base URI uses Dubbo registry properties when they are set,
 * and otherwise the server IP and port. The normalized context path is appended in both cases.
 */
package com.dradanex.boot;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.support.LogStartedInfo;
import com.dradanex.boot.support.app.CloudtAppHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * 项目启动完成监听器
 */
class CloudtApplicationRunListener implements SpringApplicationRunListener {

    private static final Logger log = LogManager.getLogger(CloudtApplicationRunListener.class);

    private final SpringApplication springApplication;

    /**
     * The flag is static, so it is shared by every listener instance in the class loader, and only
     * the first qualifying ready event prints.
     */
    private static final AtomicBoolean READY = new AtomicBoolean(false);

    /**
     * Constructor
     *
     * @param springApplication 应用
     * @param args              参数
     */
    @SuppressWarnings("unused")
    public CloudtApplicationRunListener(SpringApplication springApplication, String[] args) {
        // The args are ignored; the constructor keeps the (SpringApplication, String[]) shape that
        // Spring Boot uses to instantiate run listeners.
        this.springApplication = springApplication;
    }

    @Override
    public void ready(ConfigurableApplicationContext context, Duration timeTaken) {
        logStartedInfo(timeTaken);
    }

    /**
     * 执行打印已启动信息
     *
     * @param timeTaken 耗时
     */
    private void logStartedInfo(Duration timeTaken) {
        // The cheap get() avoids reflection once printing has happened, and compareAndSet lets
        // only one racing thread print. If logStartupInfo is false, the flag stays false.
        if (!READY.get() && supportLogStartInfo() && READY.compareAndSet(false, true)) { // 只有服务启动时打印
            // toSeconds truncates, so a 12.9 s startup is logged as 12s.
            log.info("系统启动完成，耗时：{}s！", timeTaken.toSeconds());

            String uriPrefix = obtainUriPrefix(); //访问URI前缀
            String restFulApiUri = generateJavaDocUri(uriPrefix);
            if (StringUtils.hasText(restFulApiUri)) {
                log.info("可访问RestFul API：{}", restFulApiUri);
            }

            // Iterating an empty provider simply skips the loop when no printers are registered.
            ObjectProvider<LogStartedInfo> printers = SpringContextHolder.getObjectProvider(LogStartedInfo.class);
            for (LogStartedInfo printer : printers) {
                // Each printer gets the bare prefix, without any documentation path.
                printer.print(uriPrefix);
            }
        }
    }

    private String generateJavaDocUri(String uriPrefix) {
        String uri;

        uri = javaDocUriForSwagger();
        if (StringUtils.hasText(uri)) {
            return uriPrefix + uri;
        }

        uri = javaDocUriForSmartDoc();
        if (StringUtils.hasText(uri)) {
            return uriPrefix + uri;
        }

        return null;
    }

    /**
     * 获取URI前缀
     *
     * @return URI前缀
     */
    private String obtainUriPrefix() {
        String contextPath = obtainContextPath();
        String prefix = uriPrefixForDubbo();
        // A Dubbo prefix takes priority over the server IP and port, but the context path is still
        // appended to it.
        if (StringUtils.hasText(prefix)) {
            return prefix + contextPath;
        }

        String ip = CloudtAppHolder.getServerIp();
        // Because a non-null default is given, an absent or blank server.port falls back to 8080.
        Integer port = SpringContextHolder.getProperty("server.port", Integer.class, 8080);
        return "http://" + ip + ":" + port + contextPath;
    }

    private String obtainContextPath() {
        String contextPath = SpringContextHolder.getProperty("server.servlet.context-path");
        if (!StringUtils.hasText(contextPath)) {
            return "";
        }

        // Normalization example: "api/" becomes "/api", and "/" becomes "" after the trailing
        // slash is removed; only one trailing slash is stripped.
        if (!contextPath.startsWith("/")) {
            contextPath = "/" + contextPath;
        }

        if (contextPath.endsWith("/")) {
            contextPath = contextPath.substring(0, contextPath.length() - 1);
        }

        return contextPath;
    }

    /**
     * 获取uri前缀，针对dubbo服务
     *
     * @return uri 前缀
     */
    private String uriPrefixForDubbo() {
        String ip = SpringContextHolder.getProperty("DUBBO_IP_TO_REGISTRY");
        // Without DUBBO_IP_TO_REGISTRY, the caller falls back to the HTTP server address.
        if (!StringUtils.hasText(ip)) { // 如果获取不到dubbo的真实ip，则返回null
            return null;
        }
        Integer port = SpringContextHolder.getProperty("DUBBO_PORT_TO_REGISTRY", Integer.class, 20880);
        String applicationName = SpringContextHolder.getApplicationName();
        return "http://" + ip + ":" + port + "/" + applicationName;
    }

    /**
     * 获取jsvadoc uri, 针对使用 Knife4j 情况
     *
     * @return java doc
     */
    private String javaDocUriForSwagger() {
        String uri = "/doc.html";
        // The Boolean is unboxed safely here because the default false replaces an absent value.
        Boolean enabled = SpringContextHolder.getProperty("knife4j.enable", Boolean.class, false);
        if (enabled) {
            return uri;
        }
        return null;
    }

    /**
     * 获取Javadoc的uri, 针对针对使用 Smartdoc 情况
     *
     * @return java doc
     */
    private String javaDocUriForSmartDoc() {
        // The file is looked up on the classpath, and the Smart-doc path is reported only when the
        // resource actually exists.
        Resource index = SpringContextHolder.getResource("classpath:static/doc/index.html");
        if (index != null && index.exists()) {
            return "/doc/index.html";
        }
        return null;
    }

    /**
     * 是否支持打印日志启动信息
     *
     * @return true：打印；false:不打印
     */
    private boolean supportLogStartInfo() {
        try {
            String fieldName = "logStartupInfo";
            // findField searches SpringApplication and its superclasses; if the field is absent,
            // the method logs the problem and returns false, so nothing is printed.
            Field field = ReflectionUtils.findField(SpringApplication.class, fieldName);
            if (field == null) {
                log.error("not found field 'logStartupInfo' in SpringApplication !");
                return false;
            }
            // canAccess is checked on this instance; if access had to be granted, it is revoked
            // right after the read so the Field returns to its prior state.
            Boolean accessible = field.canAccess(springApplication);
            if (!accessible) {
                field.setAccessible(true);
                boolean result = field.getBoolean(springApplication);
                field.setAccessible(false);
                return result;
            } else {
                return field.getBoolean(springApplication);
            }
        } catch (IllegalAccessException ex) {
            // A failed read is logged and treated as "do not print".
            log.error("obtain logStartupInfo fail：", ex);
        }

        return false;
    }

    private int getPort(ServerProperties serverProperties) {
        // A null port in ServerProperties falls back to 8080.
        return Objects.requireNonNullElse(serverProperties.getPort(), 8080);
    }

    private String getContextPath(ServerProperties serverProperties) {
        String contextPath = serverProperties.getServlet().getContextPath();
        if (!StringUtils.hasText(contextPath)) {
            return "";
        }
        // Leading and trailing slashes are stripped and then one leading slash is added, so
        // "/api/" becomes "/api".
        return "/" + CharSequenceUtil.strip(contextPath, "/");
    }

}
