/*
 * Copies logging context values into the SLF4J MDC while a Spring Boot application starts and
 * stops. When the environment-prepared event arrives, it scans the property sources. The source
 * named for config/application.yml supplies app name, port, Kafka URI and group name, while other
 * applicationConfig sources supply only the Kafka URI, and the host IP is added. Then, on every
 * delivered event, setServiceSystemEnv reads process environment variables and overwrites those
 * MDC keys whenever a value is non-empty. supportsEventType and supportsSourceType limit delivery
 * to the listed types, and getOrder places the listener near the front.
 */
package com.dradanex.cloudt.core.logInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 *
 * 系统application配置文件读取
 *
 */
@Deprecated(forRemoval = true)
public class ApplicationStartedEventListener implements GenericApplicationListener {
    private static final Logger log = LoggerFactory.getLogger(ApplicationStartedEventListener.class);
    /**
     * HIGHEST_PRECEDENCE is Integer.MIN_VALUE, so adding 10 still sorts this ahead of listeners
     * with ordinary order values, because lower values run first.
     */
    public static final int DEFAULT_ORDER = Ordered.HIGHEST_PRECEDENCE + 10;

    /**
     * Events accepted by supportsEventType; subclasses of these also match because the check uses
     * isAssignableFrom.
     */
    private static Class<?>[] EVENT_TYPES = { ApplicationStartingEvent.class,
            ApplicationEnvironmentPreparedEvent.class, ApplicationPreparedEvent.class,
            ContextClosedEvent.class, ApplicationFailedEvent.class};

    private static Class<?>[] SOURCE_TYPES = {SpringApplication.class, ApplicationContext.class };

    /**
     * MDC keys written by this listener; each gets its value from the matching APP_ or APP_D_ name
     * below.
     */
    public static final String LOG_KAFKAURI="kafkaUri";
    public static final String LOG_APPNAME="appName";
    public static final String LOG_PORT="port";
    public static final String LOG_GROUPNAME="groupName";

    /**
     * Property names looked up in property sources; setServiceSystemEnv also tries these exact
     * dotted strings as environment variable names first.
     */
    public static final String APP_KAFKAURI="log4j2.kafka.uri";
    public static final String APP_APPNAME="spring.application.name";
    public static final String APP_PORT="server.port";
    public static final String APP_GROUPNAME="log4j2.logext.groupName";
    //系统环境变量
    public static final String APP_D_KAFKAURI="LOG4J2_KAFKA_URI";
    public static final String APP_D_APPNAME="SPRING_APPLICATION_NAME";
    public static final String APP_D_PORT="SERVER_PORT";
    public static final String APP_D_GROUPNAME="LOG4J2_LOGEXT_GROUPNAME";

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Logged for every delivered event, including ones that skip the property scan.
        log.info("----------------------log4j上下文环境变量加载----------------------------");
        if(event instanceof ApplicationEnvironmentPreparedEvent){

            ConfigurableEnvironment envi = (( ApplicationEnvironmentPreparedEvent) event ).getEnvironment();

            MutablePropertySources mps = envi.getPropertySources();

            // Sources are visited in MutablePropertySources order, and each match overwrites the
            // MDC entry, so for the Kafka URI the last matching source in that order wins.
            for (PropertySource<?> propertySource : mps){
                // Matching is by substring of the source name; any other name containing
                // "applicationConfig:" falls to the else branch and contributes only the Kafka
                // URI.
                if(propertySource.getName().contains("applicationConfig: [classpath:/config/application.yml]")){
                    log.info("---------------------- 变量读取 application.yml----------------------------"+propertySource.getProperty(APP_APPNAME));
                    if(propertySource.containsProperty(APP_APPNAME)){
                        String appName = propertySource.getProperty(APP_APPNAME).toString();
                        if(appName != null){
                            MDC.put(LOG_APPNAME,appName);
                        }
                    }

                    log.info("---------------------- 变量读取 application.yml----------------------------"+propertySource.getProperty(APP_PORT));
                    if(propertySource.containsProperty(APP_PORT)){
                        // YAML can load a port such as 8080 as an Integer, so the value is turned
                        // into text with toString instead of being cast.
                        Object port = propertySource.getProperty(APP_PORT);
                        if(port != null){
                            MDC.put(LOG_PORT,port.toString());
                        }
                    }

                    log.info("---------------------- 变量读取 application.yml----------------------------"+propertySource.getProperty(APP_KAFKAURI));
                    if(propertySource.containsProperty(APP_KAFKAURI)){
                        // The cast requires a String value; a non-string value here would throw
                        // ClassCastException.
                        MDC.put(LOG_KAFKAURI,(String)propertySource.getProperty(APP_KAFKAURI) );
                    }

                    log.info("---------------------- 变量读取 application.yml----------------------------"+propertySource.getProperty(APP_GROUPNAME));
                    if(propertySource.containsProperty(APP_GROUPNAME)){
                        MDC.put(LOG_GROUPNAME,(String)propertySource.getProperty(APP_GROUPNAME) );
                    }

                }else  if(propertySource.getName().contains("applicationConfig:")){
                    log.info("---------------------- 变量读取 applicationConfig：----------------------------"+propertySource.getProperty(APP_KAFKAURI));
                    if(propertySource.containsProperty(APP_KAFKAURI)){
                        MDC.put(LOG_KAFKAURI,(String)propertySource.getProperty(APP_KAFKAURI) );
                    }
                }

            }
            // The IP is set only on the environment-prepared event; a failed lookup yields "",
            // which isNotBlank rejects, leaving "ip" unset.
            String ip = getIp();
            if(StringUtils.isNotBlank(ip)){
                MDC.put("ip",ip);
            }
        }
        // Runs after the property scan, so environment values replace file values; for example
        // SERVER_PORT=9090 replaces a yml port of 8080 under the "port" key.
        setServiceSystemEnv();
        log.info("----------------------log4j上下文环境变量加载end----------------------------");
    }

    /**
     * 系统环境变量
     */
    private void setServiceSystemEnv() {
        // The dotted names are read as literal environment keys; the upper-case APP_D_ names are
        // tried only when these are missing or empty.
        String kafkaUriEnv = (String) System.getenv().get(APP_KAFKAURI);
        String groupNameEnv = (String) System.getenv().get(APP_GROUPNAME);
        String appNameEnv = (String) System.getenv().get(APP_APPNAME);
        String appPort = (String) System.getenv().get(APP_PORT);

        log.info("---------------------- system系统环境变量读取 kafkaUriEnv ----------------------------"+kafkaUriEnv);
        log.info("---------------------- system系统环境变量读取 groupNameEnv ----------------------------"+groupNameEnv);
        log.info("---------------------- system系统环境变量读取 appNameEnv ----------------------------"+appNameEnv);
        log.info("---------------------- system系统环境变量读取 appPort ----------------------------"+appPort);

        // An empty string is treated like an unset variable, and a non-empty dotted variable wins
        // over its upper-case form.
        if(kafkaUriEnv != null && kafkaUriEnv.length()>0){
            MDC.put(LOG_KAFKAURI,kafkaUriEnv);
        }else{
            //回退读取大写形式的环境变量
            kafkaUriEnv = (String) System.getenv().get(APP_D_KAFKAURI);
            if(kafkaUriEnv != null && kafkaUriEnv.length() > 0){
                MDC.put(LOG_KAFKAURI,kafkaUriEnv);
            }
        }
        if(groupNameEnv != null && groupNameEnv.length()>0){
            MDC.put(LOG_GROUPNAME,groupNameEnv);
        }else{
            //回退读取大写形式的环境变量
            groupNameEnv = (String) System.getenv().get(APP_D_GROUPNAME);
            if(groupNameEnv != null && groupNameEnv.length() > 0){
                MDC.put(LOG_GROUPNAME,groupNameEnv);
            }
        }
        if(appNameEnv!=null && appNameEnv.length() > 0){
            MDC.put(LOG_APPNAME,appNameEnv);
        }else{
            appNameEnv = (String) System.getenv().get(APP_D_APPNAME);
            if(appNameEnv != null && appNameEnv.length() > 0){
                MDC.put(LOG_APPNAME,appNameEnv);
            }
        }
        if(appPort != null && appPort.length() > 0){
            MDC.put(LOG_PORT,appPort);
        }else {
            appPort = (String) System.getenv().get(APP_D_PORT);
            if(appPort != null && appPort.length() > 0){
                MDC.put(LOG_PORT,appPort);
            }
        }
    }

    @Override
    public int getOrder() {
        return DEFAULT_ORDER;
    }

    @Override
    public boolean supportsEventType(ResolvableType resolvableType) {
        // getRawClass can return null for an unresolvable type, in which case the helper returns
        // false and the event is not delivered.
        return isAssignableFrom(resolvableType.getRawClass(), EVENT_TYPES);
    }

    @Override
    public boolean supportsSourceType(Class<?> sourceType) {
        return isAssignableFrom(sourceType, SOURCE_TYPES);
    }

    /**
     * Returns true when type is, extends or implements any supported type; a null type or an empty
     * list gives false.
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
     * Resolves the local host and returns its address text; on UnknownHostException it prints the
     * stack trace and returns "" instead of throwing.
     */
    private static String getIp() {
        InetAddress ip = null;
        try {
            ip = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return "";
        }
        return ip.getHostAddress();
    }
}
