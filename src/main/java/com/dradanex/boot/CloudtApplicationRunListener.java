package com.dradanex.boot;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.support.LogStartedInfo;
import com.dradanex.boot.support.app.CloudtAppHolder;
import com.dradanex.boot.util.ObjUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * 用于完成Spring启动后的部分逻辑，例如打印启动信息等
 *
 */
class CloudtApplicationRunListener implements SpringApplicationRunListener {
    private static final Logger logger = CloudtBootLoggerFactory.BOOT.getLogger(CloudtApplicationRunListener.class);

    private final SpringApplication springApplication;

    private static final AtomicBoolean READY = new AtomicBoolean(false);

    public CloudtApplicationRunListener(SpringApplication springApplication, String[] args) {
        this.springApplication = springApplication;
    }

    @Override
    public void ready(ConfigurableApplicationContext context, Duration timeTaken) {
        logStartedInfo(timeTaken);
    }

    /**
     * 打印启动完成信息
     *
     * @param timeTaken 耗时
     */
    private void logStartedInfo(Duration timeTaken) {
        if (!READY.get() && supportLogStartInfo() && READY.compareAndSet(false, true)) {
            logger.info("系统启动完成，耗时：{}s！", timeTaken.toSeconds());
            String uriPrefix = obtainUriPrefix();
            String restFulApiUri = generateJavaDocUri(uriPrefix);
            if (StringUtils.hasText(restFulApiUri)) {
                logger.info("可访问RestFul API：{}", restFulApiUri);
            }

            ObjectProvider<LogStartedInfo> printers = SpringContextHolder.getObjectProvider(LogStartedInfo.class);
            for (LogStartedInfo printer : printers) {
                printer.print(uriPrefix);
            }
        }
    }

    /**
     * 构建JavaDocUri
     *
     * @param uriPrefix uri前缀
     * @return javaDoc访问uri，未启用javaDoc返回null
     */
    private String generateJavaDocUri(String uriPrefix) {
        String uri = javaDocUriForSwagger();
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
     * 获取uri前缀，格式类似：
     * <p>for dubbo</p>
     * <pre>{@code  http://192.168.1.2:20880/app-name/v1-service }</pre>
     * <p>for 非dubbo</p>
     * <pre>{@code  http://192.168.1.2:8080/sub-context  }</pre>
     *
     * @return 前缀
     */
    private String obtainUriPrefix() {
        // context path
        String contextPath = ObjUtil.defaultIfNull(SpringContextHolder.getWebContextPath(), "");

        // for dubbo
        String prefix = uriPrefixForDubbo();
        if (StringUtils.hasText(prefix)) {
            return prefix + contextPath;
        }

        // for 非dubbo
        String ip = CloudtAppHolder.getServerIp();
        Integer port = CloudtAppHolder.getServerPort();
        return "http://" + ip + ":" + port + contextPath;
    }

    /**
     * 获取Dubbo的uri前缀（若设置了对外注册的地址），格式类似：{@code http://192.168.1.2:20880/app-name/v1-service }
     *
     * @return 获取Dubbo的uri前缀，若未注册则返回null
     */
    private String uriPrefixForDubbo() {
        // IP
        String ip = SpringContextHolder.getProperty("DUBBO_IP_TO_REGISTRY");
        if (!StringUtils.hasText(ip)) {
            // 没有IP则未对外注册，返回null
            return null;
        }

        // 端口
        Integer port = SpringContextHolder.getProperty("DUBBO_PORT_TO_REGISTRY", Integer.class,
            20880);

        // 应用名
        String applicationName = SpringContextHolder.getApplicationName();

        return "http://" + ip + ":" + port + "/" + applicationName;
    }


    /**
     * 获取JavaDoc的uri（若开启了swagger）
     *
     * @return uri，若未开启返回null
     */
    private String javaDocUriForSwagger() {
        String uri = "/doc.html";
        // 使用默认配置值
        boolean enabled = SpringContextHolder.getProperty("knife4j.enable", Boolean.class, false);
        if (enabled) {
            return uri;
        }
        return null;
    }

    /**
     * 获取JavaDoc的uri（若开启了smartdoc生成了文档）
     *
     * @return uri，若未开启返回null
     */
    private String javaDocUriForSmartDoc() {
        Resource resource = SpringContextHolder.getResource("classpath:static/doc/index.html");
        if (resource == null || !resource.exists()) {
            return null;
        }
        return "/doc/index.html";
    }


    /**
     * 是否支持输出启动完成信息，由于反射SpringApplication中的logStartupInfo属性实现，如果后期SpringBoot
     * 修改，可能导致不可用
     *
     * @return true - 支持，false - 不支持
     */
    private boolean supportLogStartInfo() {
        try {
            final String fieldName = "logStartupInfo";
            Field field = ReflectionUtils.findField(SpringApplication.class, fieldName);
            if (field == null) {
                logger.error("not found field 'logStartupInfo' in SpringApplication !");
                return false;
            }

            boolean canAccess = field.canAccess(springApplication);
            if (!canAccess) {
                field.setAccessible(true);
                boolean result = field.getBoolean(springApplication);
                field.setAccessible(false);
                return result;
            } else {
                return field.getBoolean(springApplication);
            }
        } catch (IllegalAccessException e) {
            logger.error("obtain logStartupInfo fail：", e);
            return false;
        }
    }

    private int getPort(ServerProperties serverProperties) {
        return Objects.requireNonNullElse(serverProperties.getPort(), 8080);
    }

    private String getContextPath(ServerProperties serverProperties) {
        String contextPath = serverProperties.getServlet().getContextPath();
        if (!StringUtils.hasText(contextPath)) {
            return "";
        }
        return "/" + CharSequenceUtil.strip(contextPath, "/");
    }
}
