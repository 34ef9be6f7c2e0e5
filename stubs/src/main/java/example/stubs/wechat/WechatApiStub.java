package example.stubs.wechat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：代替微信接口（api.weixin.qq.com）的小程序登录、手机号与接口凭证。
 * <p>
 * 地址为程序自身的/stub/wechat（配置elitesland.authorization.provider.wechat.server-url指向这里）。应用来自配置
 * stubs.wechat.apps（appid: secret）。小程序端调用wx.login、手机号授权得到的code由{@link #issueLoginCode}、
 * {@link #issuePhoneCode}签发（代替微信客户端，也经POST /stub/wechat/client/login-code、/client/phone-code交给用户），
 * 接口按记下的code、凭证应答，code用后失效。
 */
@RestController
@RequestMapping("/stub/wechat")
public class WechatApiStub {

    private final Map<String, String> apps;
    private final Map<String, String[]> loginCodes = new ConcurrentHashMap<>();
    private final Map<String, String[]> phoneCodes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    public WechatApiStub(Environment environment) {
        this.apps = Binder.get(environment).bind("stubs.wechat.apps", Bindable.mapOf(String.class, String.class)).orElse(Map.of());
    }

    /**
     * 代替wx.login：为小程序的用户（openid）签发登录code
     */
    @PostMapping("/client/login-code")
    public String issueLoginCode(@RequestParam String appid, @RequestParam String openid) {
        String code = UUID.randomUUID().toString();
        loginCodes.put(code, new String[]{appid, openid});
        return code;
    }

    /**
     * 代替手机号授权：为小程序的用户签发获取手机号的code
     */
    @PostMapping("/client/phone-code")
    public String issuePhoneCode(@RequestParam String appid, @RequestParam String phoneNumber) {
        String code = UUID.randomUUID().toString();
        phoneCodes.put(code, new String[]{appid, phoneNumber});
        return code;
    }

    @GetMapping("/cgi-bin/token")
    public Map<String, Object> token(@RequestParam String appid, @RequestParam String secret) {
        if (!secret.equals(apps.get(appid))) {
            return error(40125, "invalid appsecret");
        }
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, appid);
        return Map.of("access_token", token, "expires_in", 7200);
    }

    @GetMapping("/sns/jscode2session")
    public Map<String, Object> jscode2Session(@RequestParam String appid, @RequestParam String secret,
                                              @RequestParam("js_code") String jsCode) {
        String[] login = loginCodes.remove(jsCode);
        if (!secret.equals(apps.get(appid)) || login == null || !login[0].equals(appid)) {
            return error(40029, "invalid code");
        }
        return Map.of("openid", login[1], "session_key", UUID.randomUUID().toString());
    }

    @PostMapping("/wxa/business/getuserphonenumber")
    public Map<String, Object> phoneNumber(@RequestParam("access_token") String accessToken, @RequestBody Map<String, String> body) {
        String appid = accessTokens.get(accessToken);
        if (appid == null) {
            return error(40001, "invalid credential, access_token is invalid");
        }
        String[] phone = phoneCodes.remove(body.get("code"));
        if (phone == null || !phone[0].equals(appid)) {
            return error(40029, "invalid code");
        }
        Map<String, Object> phoneInfo = new HashMap<>();
        phoneInfo.put("phoneNumber", phone[1]);
        phoneInfo.put("purePhoneNumber", phone[1]);
        phoneInfo.put("countryCode", "86");
        return Map.of("errcode", 0, "errmsg", "ok", "phone_info", phoneInfo);
    }

    private static Map<String, Object> error(int code, String msg) {
        return Map.of("errcode", code, "errmsg", msg);
    }
}
