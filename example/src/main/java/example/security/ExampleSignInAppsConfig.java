package example.security;

import com.dradanex.boot.auth.provider.common.AlipayAppProvider;
import com.dradanex.boot.auth.provider.common.WechatAppProvider;
import com.dradanex.boot.auth.provider.common.param.AlipayApp;
import com.dradanex.boot.auth.provider.common.param.WechatApp;

import java.util.Map;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * 示例应用的微信小程序（example.wechat-apps，appid: secret）与支付宝小程序（example.alipay-apps）
 */
@Configuration(proxyBeanMethods = false)
public class ExampleSignInAppsConfig {

    @Bean
    public WechatAppProvider wechatAppProvider(Environment environment) {
        Map<String, String> apps = Binder.get(environment).bind("example.wechat-apps", Bindable.mapOf(String.class, String.class))
                .orElse(Map.of());
        return appId -> {
            if (!apps.containsKey(appId)) {
                return null;
            }
            WechatApp app = new WechatApp();
            app.setAppid(appId);
            app.setSecret(apps.get(appId));
            return app;
        };
    }

    @Bean
    public AlipayAppProvider alipayAppProvider(Environment environment) {
        Map<String, AlipayApp> apps = Binder.get(environment).bind("example.alipay-apps", Bindable.mapOf(String.class, AlipayApp.class))
                .orElse(Map.of());
        return appId -> {
            AlipayApp app = apps.get(appId);
            if (app != null) {
                app.setAppId(appId);
            }
            return app;
        };
    }
}
