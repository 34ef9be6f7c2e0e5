package example.stubs.alipay;

import com.alipay.api.internal.util.AlipaySignature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：代替支付宝开放平台网关（openapi.alipay.com/gateway.do）的授权接口alipay.system.oauth.token。
 * <p>
 * 地址为程序自身的/stub/alipay/gateway.do（配置elitesland.authorization.provider.alipay.server-url指向这里）。
 * 应用来自配置stubs.alipay.apps（app_id: 应用公钥），以其验证请求的签名；应答以stubs.alipay.private-key（RSA2）签名，
 * 程序以对应的公钥验签。小程序端my.getAuthCode得到的授权码由{@link #issueAuthCode}签发（也经POST /stub/alipay/client/auth-code
 * 交给用户），用后失效。
 */
@RestController
@RequestMapping("/stub/alipay")
public class AlipayGatewayStub {

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Map<String, String> appPublicKeys;
    private final String privateKey;
    private final Map<String, String[]> authCodes = new ConcurrentHashMap<>();

    public AlipayGatewayStub(Environment environment) {
        Binder binder = Binder.get(environment);
        this.appPublicKeys = binder.bind("stubs.alipay.apps", Bindable.mapOf(String.class, String.class)).orElse(Map.of());
        this.privateKey = binder.bind("stubs.alipay.private-key", String.class).orElse(null);
    }

    /**
     * 代替my.getAuthCode：为应用的用户签发授权码
     */
    @PostMapping("/client/auth-code")
    public String issueAuthCode(@RequestParam String appId, @RequestParam String userId, @RequestParam String openId) {
        String code = UUID.randomUUID().toString().replace("-", "");
        authCodes.put(code, new String[]{appId, userId, openId});
        return code;
    }

    @PostMapping("/gateway.do")
    public ResponseEntity<String> gateway(@RequestParam Map<String, String> params) throws Exception {
        String appId = params.get("app_id");
        String publicKey = appPublicKeys.get(appId);
        Map<String, Object> response = new LinkedHashMap<>();
        if (publicKey == null || !AlipaySignature.rsaCheckV2(params, publicKey, "UTF-8", "RSA2")) {
            response.put("code", "40002");
            response.put("msg", "Invalid Arguments");
            response.put("sub_code", "isv.invalid-signature");
        } else {
            String[] user = "alipay.system.oauth.token".equals(params.get("method")) ? authCodes.remove(params.get("code")) : null;
            if (user == null || !user[0].equals(appId)) {
                response.put("code", "40002");
                response.put("msg", "Invalid Arguments");
                response.put("sub_code", "isv.code-invalid");
            } else {
                response.put("user_id", user[1]);
                response.put("open_id", user[2]);
                response.put("access_token", UUID.randomUUID().toString());
                response.put("expires_in", 3600);
            }
        }
        String content = objectMapper.writeValueAsString(response);
        String sign = AlipaySignature.rsa256Sign(content, privateKey, "UTF-8");
        return ResponseEntity.ok().contentType(new MediaType(MediaType.APPLICATION_JSON, StandardCharsets.UTF_8))
                .body("{\"alipay_system_oauth_token_response\":" + content + ",\"sign\":\"" + sign + "\"}");
    }
}
