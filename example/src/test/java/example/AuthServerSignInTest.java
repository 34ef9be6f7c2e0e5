package example;

import static example.AuthServer.accessToken;
import static example.AuthServer.await;
import static example.AuthServer.json;
import static example.AuthServer.jwtPart;
import static example.AuthServer.login;
import static example.AuthServer.post;
import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.auth.cas.model.AuthUserDTO;
import com.dradanex.boot.auth.cas.model.pwd.AuthPwdUpdateDTO;
import com.dradanex.boot.auth.cas.provider.UserTransferHelper;
import com.dradanex.boot.auth.cas.task.ClientTokenHolder;
import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.AuthenticationService;
import com.dradanex.boot.auth.provider.common.param.UserLoginDeviceDTO;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import example.stubs.StubUserCentreController;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 认证服务（二）：LDAP、微信与支付宝小程序登录、统一身份认证（CAS）、单点登录（票据、第二版）、在线终端
 */
class AuthServerSignInTest {

    private static final String CALLBACK = "redirect_uri=http://127.0.0.1:%d/demo/oauth/callback";

    @Test
    void ldapLogin() {
        String token = accessToken(post("/oauth/login", "login_type=ldap&username=carol&password=carol-ldap"));
        assertThat(jwtPart(token, 1).get("yst_un").asText()).isEqualTo("carol");
        assertThat(jwtPart(token, 1).get("yst_lt").asText()).isEqualTo("ldap");
        HttpResponse<String> wrong = post("/oauth/login", "login_type=ldap&username=carol&password=carol-pwd3");
        assertThat(wrong.statusCode()).isEqualTo(401);
        assertThat(json(wrong.body()).get("msg").asText()).isEqualTo("LDAP认证失败");
    }

    @Test
    void wechatAndAlipayLogins() {
        String minapp = "login_type=wechat_minapp&wx_appid=wx-demo-app&wx_code=";
        String loginCode = "/stub/wechat/client/login-code";
        assertThat(jwtPart(accessToken(post("/oauth/login", minapp + code(loginCode, "appid=wx-demo-app&openid=o-alice"))), 1)
                .get("yst_un").asText()).isEqualTo("alice");
        assertThat(post("/oauth/login", minapp + code(loginCode, "appid=wx-demo-app&openid=o-nobody")).body()).contains("该微信未绑定账号");

        String phone = "login_type=wechat_phone&wx_appid=wx-demo-app&wx_code=";
        String phoneCode = "/stub/wechat/client/phone-code";
        assertThat(jwtPart(accessToken(post("/oauth/login", phone + code(phoneCode, "appid=wx-demo-app&phoneNumber=13900000001"))), 1)
                .get("yst_un").asText()).isEqualTo("alice");
        String mobile = "137" + ThreadLocalRandom.current().nextInt(10_000_000, 99_999_999);
        assertThat(post("/oauth/login", phone + code(phoneCode, "appid=wx-demo-app&phoneNumber=" + mobile)).statusCode()).isEqualTo(401);
        assertThat(jwtPart(accessToken(post("/oauth/login", phone + code(phoneCode, "appid=wx-demo-app&phoneNumber=" + mobile)
                + "&auto_register=true")), 1).get("yst_un").asText()).isEqualTo(mobile);

        String alipayLogin = "login_type=alipay_minapp&alipay_appid=2021000000000001&alipay_code=";
        String authCode = "/stub/alipay/client/auth-code";
        assertThat(jwtPart(accessToken(post("/oauth/login", alipayLogin + code(authCode, "appId=2021000000000001&userId=2088001&openId=a-alice"))), 1)
                .get("yst_un").asText()).isEqualTo("alice");
        assertThat(post("/oauth/login", alipayLogin + code(authCode, "appId=2021000000000001&userId=2088002&openId=a-nobody")).body())
                .contains("暂未绑定该支付宝账号");
    }

    @Test
    void ldapUnifiedLoginWithoutPasswordIsRefused() {
        String noPassword = "Basic " + Base64.getEncoder().encodeToString("carol".getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> refused = RunningProgram.get("/oauth/sso/v2/auth?ac=ldap", "Authorization", noPassword);
        assertThat(json(refused.body()).get("code").asInt()).isEqualTo(400002);
        String emptyPassword = "Basic " + Base64.getEncoder().encodeToString("carol:".getBytes(StandardCharsets.UTF_8));
        assertThat(json(RunningProgram.get("/oauth/sso/v2/auth?ac=ldap", "Authorization", emptyPassword).body()).get("code").asInt())
                .isEqualTo(400002);
    }

    @Test
    void casSettingCodeAndTokenExchangeAndRemotePasswordCheck() {
        HttpResponse<String> setting = RunningProgram.get("/oauth2/login/cas/setting");
        String authorizeUrl = json(setting.body()).at("/data/authorizeUrl").asText();
        assertThat(json(setting.body()).at("/data/enabled").asBoolean()).isTrue();
        String callback = AuthServer.authorize(authorizeUrl.substring(authorizeUrl.indexOf("/oauth2/")),
                "login_type=password&username=carol&password=carol-pwd3");
        String code = UriComponentsBuilder.fromUriString(callback).build().getQueryParams().getFirst("code");
        String token = accessToken(RunningProgram.get("/oauth2/login/cas/code2Token?code=" + code,
                "X-Cloudt-Unq", setting.headers().firstValue("X-Cloudt-Unq").orElseThrow()));
        assertThat(jwtPart(token, 1).get("yst_un").asText()).isEqualTo("carol");
        assertThat(jwtPart(accessToken(RunningProgram.get("/oauth2/login/cas/token2Token?token=" + token)), 1).get("yst_un").asText())
                .isEqualTo("carol");

        // 已同步至认证中心的账号，以认证中心的密码校验
        UserTransferHelper centre = UserTransferHelper.getInstance(AuthServer.url(""));
        // 客户端token已失效时刷新后重试
        OAuthToken revoked = new OAuthToken();
        revoked.setTokenType("Bearer");
        revoked.setAccessToken("revoked-client-token");
        ClientTokenHolder.setToken(revoked);
        AuthUserDTO user = new AuthUserDTO();
        user.setUsername("bob");
        user.setEnabled(true);
        Long casUserId = centre.upsertUser(user).getData();
        AuthPwdUpdateDTO pwd = new AuthPwdUpdateDTO();
        pwd.setUserId(casUserId);
        pwd.setPassword("bob-centre");
        centre.updatePwd(pwd);
        JdbcTemplate jdbcTemplate = RunningProgram.context().getBean(JdbcTemplate.class);
        jdbcTemplate.update("update cloudt.demo_user set cas_user_id = ? where username = 'bob'", casUserId);
        try {
            assertThat(login("login_type=password&username=bob&password=bob-centre").statusCode()).isEqualTo(200);
            HttpResponse<String> local = login("login_type=password&username=bob&password=bob-pwd2");
            assertThat(json(local.body()).get("msg").asText()).isEqualTo("账号或密码错误");
        } finally {
            jdbcTemplate.update("update cloudt.demo_user set cas_user_id = null where username = 'bob'");
        }
        StubUserCentreController userCentre = RunningProgram.context().getBean(StubUserCentreController.class);
        await(() -> userCentre.getLoginLogs().stream().anyMatch(log -> "bob".equals(log.getUsername()) && Boolean.TRUE.equals(log.getSuccess())));
    }

    @Test
    void ssoTicketOnLoginRevokedOnLogout() {
        HttpResponse<String> loggedIn = login("login_type=password&username=alice&password=alice-pwd1");
        String ticket = loggedIn.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("cloudt_ticket="))
                .findFirst().orElseThrow().split(";")[0].substring("cloudt_ticket=".length());
        assertThat(json(RunningProgram.get("/oauth/sso/userInfo?ticket=" + ticket).body()).at("/data/username").asText()).isEqualTo("alice");
        String clientToken = json(RunningProgram.get("/sso/authorize?ticket=" + ticket).body()).at("/token/access_token").asText();
        assertThat(RunningProgram.get("/api/user/current", "Authorization", "Bearer " + clientToken).statusCode()).isEqualTo(200);

        // 认证服务注销：票据失效，并通知子系统注销以票据登录的token
        RunningProgram.get("/oauth/login/logout", "Authorization", "Bearer " + accessToken(loggedIn), "Cookie", "cloudt_ticket=" + ticket);
        assertThat(json(RunningProgram.get("/oauth/sso/userInfo?ticket=" + ticket).body()).get("success").asBoolean()).isFalse();
        await(() -> RunningProgram.get("/api/user/current", "X-Auth-Redirect", "false", "Authorization", "Bearer " + clientToken)
                .statusCode() == 401);
    }

    @Test
    void ssoV2TicketAndUnifiedLogins() throws Exception {
        String bob = accessToken(login("login_type=password&username=bob&password=bob-pwd2"));
        String ticket = json(RunningProgram.get("/oauth/sso/v2/ticket", "Authorization", "Bearer " + bob).body()).get("data").asText();
        assertThat(ticket).matches("[0-9a-f]{32}");
        assertThat(jwtPart(accessToken(RunningProgram.get("/oauth/sso/v2/ticket2Token?ticket=" + ticket)), 1).get("yst_un").asText()).isEqualTo("bob");
        assertThat(json(RunningProgram.get("/oauth/sso/v2/ticket2Token?ticket=" + ticket).body()).get("success").asBoolean()).isFalse();

        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder().subject("alice")
                .expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
        jwt.sign(new MACSigner("example-sso-jwt-hmac-key-0123456789abcdef".getBytes(StandardCharsets.UTF_8)));
        assertThat(unified("jwt&token=" + jwt.serialize())).isEqualTo("alice");
        HttpResponse<String> disabled = RunningProgram.get("/oauth/sso/v2/auth?ac=jwt-off&token=" + jwt.serialize());
        assertThat(disabled.statusCode()).isEqualTo(401);
        assertThat(disabled.body()).contains("不支持的认证方式");

        String basic = "Basic " + Base64.getEncoder().encodeToString("carol:carol-ldap".getBytes(StandardCharsets.UTF_8));
        assertThat(jwtPart(accessToken(RunningProgram.get("/oauth/sso/v2/auth?ac=ldap", "Authorization", basic)), 1)
                .get("yst_un").asText()).isEqualTo("carol");

        String callback = AuthServer.authorize("/oauth2/authorize?response_type=code&client_id=cloudt-example&scope=openid&"
                + String.format(CALLBACK, RunningProgram.port()), "login_type=password&username=bob&password=bob-pwd2");
        assertThat(unified("oidc&code=" + UriComponentsBuilder.fromUriString(callback).build().getQueryParams().getFirst("code"))).isEqualTo("bob");

        String v1Ticket = json(RunningProgram.get("/oauth/sso/ticket?account_type=USER_NAME&account=carol").body()).get("data").asText();
        assertThat(unified("ticket&ticket=" + v1Ticket)).isEqualTo("carol");
    }

    @Test
    void onlineDevices() {
        AuthenticationService service = RunningProgram.context().getBean(AuthenticationService.class);
        String first = accessToken(login("login_type=password&username=carol&password=carol-pwd3"));
        String second = accessToken(login("login_type=email_pwd&email=carol@example.com&password=carol-pwd3"));
        List<UserLoginDeviceDTO> devices = service.userOnlineDevice(3L).getData();
        assertThat(devices).extracting(UserLoginDeviceDTO::getToken).contains(first, second);

        assertThat(service.expiredUserOnlineDevice(3L, null).getData()).isTrue();
        assertThat(service.userOnlineDevice(3L).getData()).isEmpty();
        assertThat(RunningProgram.get("/api/user/current", "X-Auth-Redirect", "false", "Authorization", "Bearer " + first).statusCode()).isEqualTo(401);
    }

    /**
     * 替身（代替微信、支付宝客户端）经HTTP签发的code
     */
    private static String code(String path, String form) {
        return post(path, form).body();
    }

    private static String unified(String query) {
        HttpResponse<String> response = RunningProgram.get("/oauth/sso/v2/auth?ac=" + query);
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return jwtPart(accessToken(response), 1).get("yst_un").asText();
    }
}
