package com.dradanex.boot.support.app;

import com.dradanex.boot.util.NetUtil;

import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;

/**
 * 应用信息配置，启动时填充{@link CloudtAppHolder}
 */
public class CloudtAppConfig implements ApplicationListener<WebServerInitializedEvent> {

    public CloudtAppConfig(Environment environment) {
        CloudtAppHolder.setAppCode(environment.getProperty("spring.application.name"));
        CloudtAppHolder.setServerIp(NetUtil.currentIp());
        CloudtAppHolder.setServerPort(environment.getProperty("server.port", Integer.class, 8080));
    }

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        if ("management".equals(event.getApplicationContext().getServerNamespace())) {
            return;
        }
        CloudtAppHolder.setServerPort(event.getWebServer().getPort());
    }
}
