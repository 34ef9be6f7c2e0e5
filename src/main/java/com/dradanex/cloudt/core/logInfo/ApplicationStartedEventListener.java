/*
 * Copies the service name, port, Kafka URI, group name and host IP into the SLF4J MDC while a
 * Spring Boot application starts, so log output can include them. Spring asks supportsEventType
 * and supportsSourceType whether to deliver an event, then calls onApplicationEvent. Only the
 * environment-prepared event reads property sources and the local address. Every delivered event
 * then re-reads OS environment variables through setServiceSystemEnv, so those values overwrite
 * file-based ones. MDC entries belong to the thread that handled the event.
 */
package com.dradanex.cloudt.core.logInfo;

import com.dradanex.boot.common.CloudtBootLoggerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.MDC;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.GenericApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.ResolvableType;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

/**
 * log4j2参数配置类
 * 将当前服务名、ip、端口等写入MDC，key分别为appName、ip、port、kafkaUri、groupName。
 */

@Deprecated(forRemoval = true)
public class ApplicationStartedEventListener implements GenericApplicationListener {

    private static final Logger  logger = CloudtBootLoggerFactory.LOG.getLogger(ApplicationStartedEventListener.class);

    /**
     * Ordered puts lower values first, so Integer.MIN_VALUE + 11 runs this listener near the front
     * of the listener chain.
     */
    public static final int DEFAULT_ORDER = Ordered.HIGHEST_PRECEDENCE + 11;
    /**
     * Only these event classes, or their subclasses, are accepted by supportsEventType, so context
     * refresh and ready events are never delivered here.
     */
    private static Class<?>[] EVENT_TYPES = {
            ApplicationStartingEvent.class,
            ApplicationEnvironmentPreparedEvent.class,
            ApplicationPreparedEvent.class,
            ContextClosedEvent.class,
            ApplicationFailedEvent.class
    };

    /**
     * The event source must be a SpringApplication or an ApplicationContext, checked by
     * supportsSourceType.
     */
    private static Class<?>[] SOURCE_TYPES = {SpringApplication.class,ApplicationContext.class};

    /**
     * MDC keys that log patterns read; the "ip" key is written with a literal instead.
     */
    public static final String LOG_KAFKAURI   ="kafkaUri";
    public static final String LOG_APPNAME   ="appName";
    public static final String LOG_PORT   ="port";
    public static final String LOG_GROUPNAME   ="groupName";

    /**
     * Dotted names looked up in the Spring environment and, verbatim, in the OS environment.
     */
    public static final String APP_KAFKAURI   ="log4j2.kafka.uri";
    public static final String APP_APPNAME   ="spring.application.name";
    public static final String APP_PORT   ="server.port";
    public static final String APP_GROUPNAME   ="log4j2.logext.groupName";

    /**
     * Upper-case underscore names, used only when the dotted OS variable is absent or empty.
     */
    public static final String APP_D_KAFKAURI   ="LOG4J2_KAFKA_URI";
    public static final String APP_D_APPNAME   ="SPRING_APPLICATION_NAME";
    public static final String APP_D_PORT   ="SERVER_PORT";
    public static final String APP_D_GROUPNAME   ="LOG4J2_LOGEXT_GROUPNAME";



    @Override
    public void onApplicationEvent(ApplicationEvent event) {

        logger.info("----------------------log4j上下文环境变量加载----------------------------");


        // Property sources exist only from this event on, so the other accepted events skip
        // straight to the OS environment step.
        if(event instanceof ApplicationEnvironmentPreparedEvent){

            ConfigurableEnvironment  envi = ((ApplicationEnvironmentPreparedEvent) event).getEnvironment();
            MutablePropertySources mps = envi.getPropertySources();

            //读取配置文件 中参数
            for (PropertySource<?> propertySource : mps) {
                // Matched by substring of the source name, so only a file at
                // config/application.yml on the classpath qualifies, not a root-level
                // application.yml.
                if (propertySource.getName().contains("class path resource [config/application.yml]")){

                    logger.info("---------------------- 变量读取 application.yml----------------------------"+propertySource.getProperty(APP_APPNAME));
                    if(propertySource.containsProperty(APP_APPNAME)){
                        // Resolved through the whole environment, so a higher-priority source can
                        // supply the value even though presence was checked in this file only.
                        String appName = envi.getProperty(APP_APPNAME);
                        if(appName!=null){
                            MDC.put(LOG_APPNAME, appName);
                        }
                    }

                    logger.info("---------------------- 变量读取 application.yml----------------------------"+propertySource.getProperty(APP_PORT));
                    if(propertySource.containsProperty(APP_PORT)) {
                        // Read as Object and stringified, so a YAML number such as 8080 becomes
                        // "8080".
                        Object port = envi.getProperty(APP_PORT);
                        if(port != null) {
                            MDC.put(LOG_PORT, port.toString());
                        }
                    }

                    logger.info("---------------------- 变量读取 application.yml----------------------------"+propertySource.getProperty(APP_KAFKAURI));
                    if(propertySource.containsProperty(APP_KAFKAURI)){
                        // Unlike name and port, Kafka URI and group name are taken raw from this
                        // one source, and the cast expects the stored value to be a String.
                        MDC.put(LOG_KAFKAURI, (String) propertySource.getProperty(APP_KAFKAURI));
                    }

                    logger.info("---------------------- 变量读取 application.yml----------------------------"+propertySource.getProperty(APP_GROUPNAME));
                    if(propertySource.containsProperty(APP_GROUPNAME)) {
                        MDC.put(LOG_GROUPNAME, (String) propertySource.getProperty(APP_GROUPNAME));
                    }
                }else{
                    // Any other source whose name contains "Config resource " can still supply the
                    // Kafka URI, and a later match overwrites an earlier one.
                    if(propertySource.getName().contains("Config resource ")){
                        logger.info("---------------------- 变量读取 applicationConfig：----------------------------"+propertySource.getProperty(APP_KAFKAURI));
                        if(propertySource.containsProperty(APP_KAFKAURI)){
                            MDC.put(LOG_KAFKAURI, (String) propertySource.getProperty(APP_KAFKAURI));
                        }
                    }
                }
            }

            //读取本机IP
            String ip = getIp();
            // getIp returns an empty string on failure, which this check drops, leaving any
            // earlier "ip" entry unchanged.
            if (StringUtils.isNotBlank(ip)) {
                MDC.put("ip", ip);
            }

        }

        // Runs for every delivered event, so environment values are put again on starting,
        // prepared, closed and failed events.
        setServiceSystemEnv();

        logger.info("----------------------log4j上下文环境变量加载end----------------------------");
    }

    private void setServiceSystemEnv() {
        //读取env中
        String kafkaUriEnv = System.getenv().get(APP_KAFKAURI);
        // System.getenv returns null for unset names, and this reads variables literally named
        // with dots, which most shells cannot export.
        String groupNameEnv = System.getenv().get(APP_GROUPNAME);
        String appNameEnv = System.getenv().get(APP_APPNAME);
        String appPort = System.getenv().get(APP_PORT);

        logger.info("---------------------- system系统环境变量读取 kafkaUriEnv ----------------------------"+kafkaUriEnv);
        logger.info("---------------------- system系统环境变量读取 groupNameEnv ----------------------------"+groupNameEnv);
        logger.info("---------------------- system系统环境变量读取 appNameEnv ----------------------------"+appNameEnv);
        logger.info("---------------------- system系统环境变量读取 appPort ----------------------------"+appPort);

        // An empty value counts as unset, so KAFKA given as "" falls through to the upper-case
        // name.
        if(kafkaUriEnv!=null&&kafkaUriEnv.length()>0){
            MDC.put(LOG_KAFKAURI, kafkaUriEnv);
        }else{
            //未配置时读取大写形式的变量名
            kafkaUriEnv = System.getenv().get(APP_D_KAFKAURI);
            if(kafkaUriEnv!=null&&kafkaUriEnv.length()>0){
                MDC.put(LOG_KAFKAURI, kafkaUriEnv);
            }
        }

        if(groupNameEnv!=null&&groupNameEnv.length()>0){
            MDC.put(LOG_GROUPNAME, groupNameEnv);
        }else{
            //未配置时读取大写形式的变量名
            groupNameEnv = System.getenv().get(APP_D_GROUPNAME);
            if(groupNameEnv!=null&&groupNameEnv.length()>0){
                MDC.put(LOG_GROUPNAME, groupNameEnv);
            }
        }

        // Example: with spring.application.name unset and SPRING_APPLICATION_NAME=orders, appName
        // becomes "orders", replacing any value from application.yml.
        if(appNameEnv!=null && appNameEnv.length()>0){
            MDC.put(LOG_APPNAME, appNameEnv);
        }else{
            //未配置时读取大写形式的变量名
            appNameEnv = System.getenv().get(APP_D_APPNAME);
            if(appNameEnv!=null && appNameEnv.length()>0){
                MDC.put(LOG_APPNAME, appNameEnv);
            }
        }

        // The port stays a string here, with no numeric check.
        if(appPort!=null&&appPort.length()>0){
            MDC.put(LOG_PORT, appPort);
        }else{
            //未配置时读取大写形式的变量名
            appPort = System.getenv().get(APP_D_PORT);
            if(appPort!=null&&appPort.length()>0){
                MDC.put(LOG_PORT, appPort);
            }
        }
    }

    @Override
    public int getOrder() {
        return DEFAULT_ORDER;
    }

    @Override
    public boolean supportsEventType(ResolvableType resolvableType) {
        // getRawClass may be null for unresolved types, which isAssignableFrom turns into false.
        return isAssignableFrom(resolvableType.getRawClass(), EVENT_TYPES);
    }

    @Override
    public boolean supportsSourceType(Class<?> sourceType) {
        return isAssignableFrom(sourceType,SOURCE_TYPES);
    }


    /**
     * True when type equals or extends any supported type; a null type or an empty list gives
     * false.
     */
    private boolean isAssignableFrom(Class<?> type, Class<?>... supportedTypes) {
        if (type != null) {
            for (Class<?> supportedType : supportedTypes) {
                if (supportedType.isAssignableFrom(type)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 获取本机IP地址，获取失败时返回空字符串
     */
    private static String getIp() {
        InetAddress ip;
        try {
            // Resolves the local host name, so the address may be a loopback one depending on host
            // configuration.
            ip = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return "";
        }
        return ip.getHostAddress();
    }

}
