package example;

import static example.AuthServer.accessToken;
import static example.AuthServer.await;
import static example.AuthServer.json;
import static example.AuthServer.jwtPart;
import static example.AuthServer.login;
import static example.AuthServer.post;
import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.auth.cas.model.login.AuthLoginLogSaveDTO;
import com.fasterxml.jackson.databind.JsonNode;
import com.nimbusds.jose.jwk.RSAKey;
import example.stubs.StubUserCentreController;
import example.stubs.message.MessageSenderStub;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 认证服务（一）：登录、验证码、当前用户与注销、OAuth2授权码与OIDC、token的使用、登录检查与登录日志
 */
class AuthServerTest {

    private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("cloudt-example:example-secret".getBytes(StandardCharsets.UTF_8));

    @Test
    void loginByAccountUsernameAndEmail() {
        HttpResponse<String> account = login("login_type=account_pwd&account=alice&password=alice-pwd1&terminal=app");
        assertThat(account.statusCode()).isEqualTo(200);
        assertThat(account.headers().firstValue("X-Auth-SID")).isPresent();
        String token = accessToken(account);
        assertThat(jwtPart(token, 0).get("alg").asText()).isEqualTo("RS256");
        JsonNode claims = jwtPart(token, 1);
        assertThat(claims.get("iss").asText()).isEqualTo("cloudt");
        assertThat(claims.get("yst_un").asText()).isEqualTo("alice");
        assertThat(claims.get("yst_ui").asLong()).isEqualTo(1L);
        assertThat(claims.get("yst_ti").asLong()).isEqualTo(1001L);
        assertThat(claims.get("yst_lt").asText()).isEqualTo("account_pwd");
        assertThat(claims.get("yst_t").asText()).isEqualTo("APP");

        assertThat(jwtPart(accessToken(login("login_type=password&username=bob&password=bob-pwd2")), 1).get("yst_un").asText()).isEqualTo("bob");
        assertThat(jwtPart(accessToken(login("login_type=email_pwd&email=carol@example.com&password=carol-pwd3")), 1)
                .get("yst_lt").asText()).isEqualTo("email_pwd");

        HttpResponse<String> wrong = login("login_type=account_pwd&account=alice&password=wrong");
        assertThat(wrong.statusCode()).isEqualTo(401);
        assertThat(json(wrong.body()).get("msg").asText()).isEqualTo("账号或密码不正确");
        // 未知的终端不是服务端错误
        assertThat(post("/oauth/login", "login_type=account_pwd&account=alice&password=x&terminal=tv").statusCode()).isEqualTo(401);
    }

    @Test
    void adminOfDemoUsersReadsActuator() {
        String admin = accessToken(login("login_type=account_pwd&account=admin&password=admin-pwd0"));
        assertThat(RunningProgram.get("/actuator/health", "Authorization", "Bearer " + admin).statusCode()).isEqualTo(200);
    }

    @Test
    void imageCaptcha() {
        JsonNode captcha = json(RunningProgram.get("/oauth/login/captcha").body()).get("data");
        assertThat(captcha.get("image").asText()).startsWith("data:image/png;base64,");
        HttpResponse<String> refused = post("/oauth/login", "login_type=password&username=bob&password=bob-pwd2&capuid="
                + captcha.get("id").asText() + "&captcha=wrong");
        assertThat(refused.statusCode()).isEqualTo(401);
        assertThat(refused.body()).contains("验证码已过期或验证码错误");
    }

    @Test
    void smsCodeLoginWithAutoRegister() {
        String bobToken = accessToken(post("/oauth/login", "login_type=mobile_sms&mobile=13900000002&sms_code=" + smsCode("13900000002")));
        assertThat(jwtPart(bobToken, 1).get("yst_un").asText()).isEqualTo("bob");

        String mobile = "138" + ThreadLocalRandom.current().nextInt(10_000_000, 99_999_999);
        assertThat(post("/oauth/login", "login_type=mobile_sms&mobile=" + mobile + "&sms_code=" + smsCode(mobile)).statusCode()).isEqualTo(401);
        HttpResponse<String> registered = post("/oauth/login", "login_type=mobile_sms&auto_register=true&mobile=" + mobile
                + "&sms_code=" + smsCode(mobile));
        assertThat(jwtPart(accessToken(registered), 1).get("yst_un").asText()).isEqualTo(mobile);
        assertThat(post("/oauth/login", "login_type=mobile_sms&mobile=" + mobile + "&sms_code=000000").statusCode()).isEqualTo(401);
    }

    @Test
    void currentUserLogoutAndAttempt() {
        HttpResponse<String> remembered = login("login_type=account_pwd&account=bob&password=bob-pwd2&remember_me=true");
        String token = accessToken(remembered);
        String rememberMe = remembered.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("remember-me="))
                .findFirst().orElseThrow().split(";")[0];

        JsonNode user = json(RunningProgram.get("/oauth/login/currentUser", "Authorization", "Bearer " + token).body()).at("/data/user");
        assertThat(user.get("username").asText()).isEqualTo("bob");
        assertThat(user.get("password").asText()).isEmpty();

        // 记住我：以cookie再次登录
        String renewed = accessToken(RunningProgram.get("/oauth/login/attempt", "Cookie", rememberMe));
        assertThat(jwtPart(renewed, 1).get("yst_un").asText()).isEqualTo("bob");
        assertThat(json(RunningProgram.get("/oauth/login/attempt").body()).get("msg").asText()).isEqualTo("请登录");

        assertThat(json(RunningProgram.get("/oauth/login/logout", "Authorization", "Bearer " + token).body()).get("data").asText()).isEqualTo("bob");
        assertThat(RunningProgram.get("/oauth/login/currentUser", "Authorization", "Bearer " + token, "X-Auth-Redirect", "false")
                .statusCode()).isEqualTo(401);
    }

    @Test
    void authorizationCodeWithOidcAndClientCredentials() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
        String redirectUri = AuthServer.url("/demo/oauth/callback");
        String authorize = AuthServer.url("/oauth2/authorize?response_type=code&client_id=cloudt-example&scope=openid&state=st-9&redirect_uri=")
                + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8);

        HttpResponse<String> json = AuthServer.send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(authorize)), null,
                "X-Auth-Redirect", "false");
        assertThat(json.statusCode()).isEqualTo(401);
        assertThat(json.headers().firstValue("X-OAuth2-Urq")).isPresent();
        HttpResponse<String> toLogin = AuthServer.send(browser, HttpRequest.newBuilder(URI.create(authorize)), null);
        assertThat(toLogin.statusCode()).isEqualTo(302);
        assertThat(toLogin.headers().firstValue("Location").orElseThrow()).isEqualTo(AuthServer.url("/login?ClientId=cloudt-example"));
        HttpResponse<String> loggedIn = AuthServer.send(browser, HttpRequest.newBuilder(URI.create(AuthServer.url("/oauth/login")))
                        .header("Content-Type", "application/x-www-form-urlencoded"),
                "login_type=account_pwd&account=alice&password=alice-pwd1" + AuthServer.captcha());
        assertThat(loggedIn.headers().firstValue("Location").orElseThrow()).contains("/oauth2/authorize?");
        HttpResponse<String> callback = AuthServer.send(browser, HttpRequest.newBuilder(URI.create(loggedIn.headers().firstValue("Location").orElseThrow())), null);
        Map<String, String> params = UriComponentsBuilder.fromUriString(callback.headers().firstValue("Location").orElseThrow())
                .build().getQueryParams().toSingleValueMap();
        assertThat(callback.headers().firstValue("Location").orElseThrow()).startsWith(redirectUri);
        assertThat(params).containsEntry("state", "st-9").containsKey("code");

        JsonNode tokens = json(post("/oauth2/token", "grant_type=authorization_code&code=" + params.get("code") + "&redirect_uri="
                + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8), "Authorization", BASIC).body());
        String accessToken = tokens.get("access_token").asText();
        assertThat(tokens.get("id_token").asText()).isNotBlank();
        assertThat(jwtPart(accessToken, 1).get("yst_cli").asText()).isEqualTo("cloudt-example");
        JsonNode userInfo = json(RunningProgram.get("/userinfo", "Authorization", "Bearer " + accessToken).body());
        assertThat(userInfo.get("sub").asText()).isEqualTo("alice");
        assertThat(userInfo.get("cloudt_ui").asLong()).isEqualTo(1L);
        assertThat(RunningProgram.get("/userinfo", "X-Auth-Redirect", "false").statusCode()).isEqualTo(401);
        assertThat(json(RunningProgram.get("/oauth2/jwks").body()).at("/keys/0/kid").asText()).isEqualTo("cloudt-example");
        assertThat(json(RunningProgram.get("/.well-known/openid-configuration").body()).get("issuer").asText())
                .isEqualTo(AuthServer.url(""));
        assertThat(json(post("/oauth2/introspect", "token=" + accessToken, "Authorization", BASIC).body()).get("active").asBoolean()).isTrue();
        assertThat(post("/oauth2/revoke", "token=" + accessToken, "Authorization", BASIC).statusCode()).isEqualTo(200);
        assertThat(json(post("/oauth2/introspect", "token=" + accessToken, "Authorization", BASIC).body()).get("active").asBoolean()).isFalse();

        // 客户端模式，同一客户端1秒内只能获取一次
        String clientCredentials = "grant_type=client_credentials&client_id=partner-app&client_secret=partner-secret";
        TimeUnit.MILLISECONDS.sleep(1100);
        assertThat(post("/oauth2/token", clientCredentials).statusCode()).isEqualTo(200);
        HttpResponse<String> tooFast = post("/oauth2/token", clientCredentials);
        assertThat(tooFast.statusCode()).isEqualTo(401);
        assertThat(tooFast.body()).contains("请求太过频繁");
        TimeUnit.MILLISECONDS.sleep(1100);
    }

    /**
     * 另一个以认证客户端方式（type=client）、同一密钥启动的程序接受本程序签发的token，并以本程序的单点登录票据登录
     */
    @Test
    void clientProgramOnTheSameKey() {
        String token = accessToken(login("login_type=password&username=alice&password=alice-pwd1"));
        String ticket = json(RunningProgram.get("/oauth/sso/ticket?account_type=USER_NAME&account=bob").body()).get("data").asText();
        String server = AuthServer.url("");
        RunningProgram.withAnotherInstance(client -> {
            String clientUrl = client.getEnvironment().getProperty("local.server.port");
            String base = "http://127.0.0.1:" + clientUrl;
            assertThat(AuthServer.send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(base + "/api/user/current"))
                    .header("Authorization", "Bearer " + token), null).body()).contains("\"username\":\"alice\"");

            HttpResponse<String> authorized = AuthServer.send(HttpClient.newHttpClient(),
                    HttpRequest.newBuilder(URI.create(base + "/sso/authorize?ticket=" + ticket)), null);
            assertThat(authorized.body()).contains("\"authorized\":true");
            String localToken = json(authorized.body()).at("/token/access_token").asText();
            assertThat(AuthServer.send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(base + "/api/user/current"))
                    .header("Authorization", "Bearer " + localToken), null).body()).contains("\"username\":\"bob\"");
        }, "--elitesland.authorization.type=client", "--example.jwk=" + RunningProgram.context().getBean(RSAKey.class).toJSONString(),
                "--elitesland.authorization.issuer-url=" + server, "--elitesland.authorization.sdk.auth-server=" + server,
                "--elitesland.authorization.sdk.server=false");
    }

    @Test
    void loginChecksAndLoginLog() {
        StubUserCentreController userCentre = RunningProgram.context().getBean(StubUserCentreController.class);
        String alice = "login_type=account_pwd&account=alice&password=alice-pwd1";
        // 租户：请求的租户与用户的租户不同，或在默认域名登录管理端
        assertThat(login(alice, "X-Tenant-Id", "1002").body()).contains("请转至对应租户下的站点登录");
        assertThat(login(alice + "&terminal=BACKEND").body()).contains("请转至对应租户下的站点登录");
        assertThat(login(alice, "X-Tenant-Id", "1001").statusCode()).isEqualTo(200);
        assertThat(login("login_type=account_pwd&account=carol&password=carol-pwd3&terminal=BACKEND").statusCode()).isEqualTo(200);

        // 登录日志发送至统一身份认证中心（异步）
        await(() -> userCentre.getLoginLogs().stream().anyMatch(log -> "carol".equals(log.getUsername()) && Boolean.TRUE.equals(log.getSuccess()))
                && userCentre.getLoginLogs().stream().anyMatch(log -> "请转至对应租户下的站点登录".equals(log.getLoginResult())));
        AuthLoginLogSaveDTO failed = userCentre.getLoginLogs().stream()
                .filter(log -> "请转至对应租户下的站点登录".equals(log.getLoginResult())).findFirst().orElseThrow();
        assertThat(failed.getSuccess()).isFalse();
        assertThat(failed.getLoginType()).isEqualTo("account_pwd");

        // 日志部件的登录日志：每次登录（成功或失败）一条记录
        JdbcTemplate db = LogTestSupport.logDatabase();
        await(() -> db.queryForObject("select count(*) from sys_login_log where login_type = 'account_pwd' and success"
                + " and username = 'carol'", Integer.class) > 0
                && db.queryForObject("select count(*) from sys_login_log where not success and result_code = 401"
                + " and msg = '请转至对应租户下的站点登录'", Integer.class) > 0);
    }

    private static String smsCode(String mobile) {
        HttpResponse<String> sent = AuthServer.send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(AuthServer.url("/oauth/login/captcha/msg")))
                .header("Content-Type", "application/json"), "{\"receiverType\":\"mobile\",\"receiver\":\"" + mobile + "\"}");
        assertThat(sent.body()).contains("验证码已发送");
        return RunningProgram.context().getBean(MessageSenderStub.class).last(mobile);
    }
}
