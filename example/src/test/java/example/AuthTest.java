package example;

import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.auth.BearerTokenAuthenticationToken;
import com.dradanex.boot.auth.cas.model.AuthUserDTO;
import com.dradanex.boot.auth.cas.model.AuthorizeDTO;
import com.dradanex.boot.auth.cas.model.OAuth2UserInfoDTO;
import com.dradanex.boot.auth.cas.provider.OAuth2ClientTemplate;
import com.dradanex.boot.auth.cas.provider.UserTransferHelper;
import com.dradanex.boot.auth.cas.task.ClientTokenHolder;
import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.auth.factory.common.AuthClientHolder;
import com.dradanex.boot.auth.factory.common.AuthResult;
import com.dradanex.boot.auth.factory.common.constant.TokenPositionEnum;
import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.model.Result;
import com.dradanex.boot.auth.util.AuthorizationServerHelper;
import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.common.param.CodeNameParam;
import com.dradanex.boot.redis.util.RedisUtils;
import example.security.DemoUserSourceProvider;

import java.net.URI;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 认证客户端、SDK、出站认证与接口权限
 */
class AuthTest {

    private static final String AUTH_SERVER = "http://127.0.0.1:%d";

    @Test
    void resourceSecurity() {
        String token = AuthTokens.user("alice", 11L, Duration.ofMinutes(10));

        HttpResponse<String> noToken = RunningProgram.get("/api/user/current", "X-Auth-Redirect", "false");
        assertThat(noToken.statusCode()).isEqualTo(401);
        assertThat(noToken.body()).contains("\"code\" : 401");
        assertThat(RunningProgram.get("/api/user/current").headers().firstValue("Location")).hasValueSatisfying(
                location -> assertThat(location).endsWith("/login"));
        assertThat(RunningProgram.get("/demo/orders/1?amount=1").statusCode()).isEqualTo(200);

        HttpResponse<String> ok = RunningProgram.get("/api/user/current", "Authorization", AuthTokens.bearer(token));
        assertThat(ok.statusCode()).isEqualTo(200);
        assertThat(ok.body()).contains("\"username\":\"alice\"");

        // 用户token注销（缓存移除）后失效；过期token无效
        RunningProgram.context().getBean(AuthenticationCache.class).removeUserDetail(token);
        assertThat(RunningProgram.get("/api/user/current", "X-Auth-Redirect", "false", "Authorization",
                AuthTokens.bearer(token)).statusCode()).isEqualTo(401);
        String expired = AuthTokens.sign(Map.of("sub", "alice"), Duration.ofSeconds(-120));
        assertThat(RunningProgram.get("/api/user/current", "X-Auth-Redirect", "false", "Authorization",
                AuthTokens.bearer(expired)).statusCode()).isEqualTo(401);
    }

    @Test
    void currentUserOfRequest() throws Exception {
        String token = AuthTokens.user("bob", 12L, Duration.ofMinutes(10));
        String body = RunningProgram.get("/api/user/current", "Authorization", AuthTokens.bearer(token)).body();
        assertThat(body).contains("\"userId\":\"12\"", "\"username\":\"bob\"", "\"tenantId\":\"7\"",
                "\"token\":\"" + token + "\"", "\"clientId\":\"cloudt-example\"",
                "\"extendInfo\":{\"demoUserExtension\":\"用户bob\"}");

        // 更新当前用户：按token的过期时间缓存（与系统时区无关）
        String clientToken = AuthTokens.sign(Map.of("sub", "cloudt-example", "yst_pt", "cli"), Duration.ofMinutes(30));
        SecurityContextHolder.getContext().setAuthentication(new BearerTokenAuthenticationToken(clientToken));
        try {
            SecurityContextUtil.updateCurrentUser(AuthTokens.userDetails("carol", 13L));
        } finally {
            SecurityContextHolder.clearContext();
        }
        long ttl = redis().getExpire("cloudt:auth:token:" + clientToken, TimeUnit.SECONDS);
        assertThat(ttl).isBetween(1700L, 1800L);
        assertThat(RunningProgram.get("/api/user/current", "Authorization", AuthTokens.bearer(clientToken)).body())
                .contains("\"user\":\"carol\"");
    }

    @Test
    void tokenRenewedAtMostOncePerRate() throws Exception {
        String token = AuthTokens.user("dave", 14L, Duration.ofMinutes(1));
        RunningProgram.get("/api/user/current", "Authorization", AuthTokens.bearer(token));
        String key = "cloudt:auth:token:" + token;
        await(() -> redis().getExpire(key, TimeUnit.SECONDS) > 3600);
        assertThat(redis().getExpire(key, TimeUnit.SECONDS)).isBetween(7000L, 7200L);

        // 续期间隔内不再续期
        redis().expire(key, Duration.ofSeconds(60));
        RunningProgram.get("/api/user/current", "Authorization", AuthTokens.bearer(token));
        TimeUnit.SECONDS.sleep(2);
        assertThat(redis().getExpire(key, TimeUnit.SECONDS)).isLessThanOrEqualTo(60L);

        // 统一身份认证中心的用户：按认证中心的续期时长；用户不存在时token失效
        Result<Long> saved = userTransferHelper().upsertUser(casUser("erin"));
        String casToken = AuthTokens.user("erin", 15L, Duration.ofMinutes(1),
                Map.of("yst_cli", "cloudt-example", "yst_cui", saved.getData()));
        RunningProgram.get("/api/user/current", "Authorization", AuthTokens.bearer(casToken));
        await(() -> redis().getExpire("cloudt:auth:token:" + casToken, TimeUnit.SECONDS) > 3600 * 2);
        String unknown = AuthTokens.user("frank", 16L, Duration.ofMinutes(1),
                Map.of("yst_cli", "cloudt-example", "yst_cui", 999999L));
        RunningProgram.get("/api/user/current", "Authorization", AuthTokens.bearer(unknown));
        await(() -> !redis().hasKey("cloudt:auth:token:" + unknown));
    }

    @Test
    void oauth2AuthorizationCodeClient() throws Exception {
        OAuth2ClientTemplate template = RunningProgram.context().getBean(OAuth2ClientTemplate.class);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("state", "s-1");
        MockHttpServletResponse response = new MockHttpServletResponse();
        AuthorizeDTO authorize = template.generateAuthorizeInfo(request, response);
        assertThat(authorize.getAuthorizeUrl()).contains("client_id=cloudt-example", "response_type=code",
                "code_challenge_method=S256", "code_challenge=" + authorize.getCodeChallenge(), "state=s-1");
        assertThat(authorize.getCodeVerifier()).hasSizeGreaterThanOrEqualTo(43);

        // 认证服务：未登录时签发请求标识并转向登录页，以该标识登录后回到授权地址，授权后重定向回客户端
        URI authorizeUri = URI.create(authorize.getAuthorizeUrl());
        HttpResponse<String> toLogin = RunningProgram.get(authorizeUri.getRawPath() + "?" + authorizeUri.getRawQuery());
        assertThat(toLogin.statusCode()).isEqualTo(302);
        String reqId = toLogin.headers().firstValue("X-OAuth2-Urq").orElseThrow();
        HttpResponse<String> loggedIn = AuthServer.login("login_type=password&username=carol&password=carol-pwd3", "X-OAuth2-Urq", reqId);
        HttpResponse<String> redirect = AuthServer.send(java.net.http.HttpClient.newHttpClient(), java.net.http.HttpRequest.newBuilder(
                URI.create(loggedIn.headers().firstValue("Location").orElseThrow())), null, "X-OAuth2-Urq", reqId);
        Map<String, String> params = UriComponentsBuilder.fromUriString(redirect.headers().firstValue("Location").orElseThrow())
                .build().getQueryParams().toSingleValueMap();
        assertThat(params).containsEntry("state", "s-1");

        MockHttpServletRequest callback = new MockHttpServletRequest();
        callback.addHeader("X-Cloudt-Unq", response.getHeader("X-Cloudt-Unq"));
        OAuthToken token = template.code2Token(callback, new MockHttpServletResponse(), params.get("code"));
        assertThat(token.getTokenType()).isEqualTo("Bearer");
        OAuth2UserInfoDTO userInfo = template.getUserInfo(callback, token.getTokenType(), token.getAccessToken());
        assertThat(userInfo.getUsername()).isEqualTo("carol");

        // 授权码只能使用一次
        assertThat(template.code2Token(callback, new MockHttpServletResponse(), params.get("code"))).isNull();
        assertThat(template.clientToken().getAccessToken()).isNotBlank();
        assertThat(template.revokeToken(token.getAccessToken())).isTrue();
        assertThat(template.getUserInfo(callback, token.getTokenType(), token.getAccessToken())).isNull();
    }

    @Test
    void userCentreClientAndSyncTasks() throws Exception {
        await(ClientTokenHolder::hasToken);
        UserTransferHelper helper = userTransferHelper();
        Long id = helper.upsertUser(casUser("heidi")).getData();
        assertThat(helper.getUserByUsername("heidi").getData().getId()).isEqualTo(id);
        assertThat(helper.updateEnabled(id, false).getSuccess()).isTrue();
        assertThat(helper.getUser(id).getData().getEnabled()).isFalse();

        // 程序的用户中尚未同步的（无密码，如短信登录自动注册的）由定时任务同步，认证中心的用户ID写回
        DemoUserSourceProvider source = RunningProgram.context().getBean(DemoUserSourceProvider.class);
        JdbcTemplate db = RunningProgram.context().getBean(JdbcTemplate.class);
        String casUserId = "select cas_user_id from cloudt.demo_user where username = 'ivan'";
        db.update("delete from cloudt.demo_user where username in ('ivan', ' ')");
        db.update("insert into cloudt.demo_user(username) values ('ivan'), (' ')");
        try {
            await(() -> db.queryForObject(casUserId, Long.class) != null);
            assertThat(helper.getUserByUsername("ivan").getData().getId()).isEqualTo(db.queryForObject(casUserId, Long.class));

            // 认证中心不接受的账号不会被反复发送
            int queries = source.getQueries();
            TimeUnit.SECONDS.sleep(3);
            assertThat(source.getQueries() - queries).isLessThan(5);
        } finally {
            db.update("delete from cloudt.demo_user where username in ('ivan', ' ')");
        }
    }

    @Test
    void ssoTicketFilter() {
        String authServer = String.format(AUTH_SERVER, RunningProgram.port());
        String ticket = AuthorizationServerHelper.getInstance().generateTicket(authServer, "alice", "USER_NAME");

        HttpResponse<String> authorized = RunningProgram.get("/sso/authorize?ticket=" + ticket);
        assertThat(authorized.statusCode()).isEqualTo(200);
        assertThat(authorized.body()).contains("\"authorized\":true");
        assertThat(authorized.headers().allValues("Set-Cookie")).anyMatch(c -> c.startsWith("cloudt_ticket=" + ticket));
        String token = AuthServer.json(authorized.body()).at("/token/access_token").asText();
        assertThat(RunningProgram.get("/api/user/current", "Authorization", AuthTokens.bearer(token)).statusCode()).isEqualTo(200);

        HttpResponse<String> revoked = RunningProgram.get("/sso/revoke", "Cookie", "cloudt_ticket=" + ticket);
        assertThat(revoked.statusCode()).isEqualTo(401);
        assertThat(revoked.headers().allValues("Set-Cookie")).anyMatch(c -> c.startsWith("cloudt_ticket=;") && c.contains("Max-Age=0"));
        // 子系统注销：以票据换取的token失效（认证服务的票据由认证服务注销登录时注销）
        assertThat(RunningProgram.get("/api/user/current", "X-Auth-Redirect", "false", "Authorization", AuthTokens.bearer(token))
                .statusCode()).isEqualTo(401);
    }

    @Test
    void outboundAuthFactory() {
        RunningProgram.context();
        assertThat(AuthClientHolder.getAuthClientTypes()).extracting(CodeNameParam::getCode).contains("OAuth2");
        String property = "{\"propKey\":\"test:partner-token\",\"clientId\":\"partner-app\",\"clientSecret\":\"partner-secret\","
                + "\"tokenUrl\":\"" + String.format(AUTH_SERVER, RunningProgram.port()) + "/oauth2/token\"}";
        RunningProgram.context().getBean(RedisUtils.class).del("test:partner-token");

        AuthResult result = AuthClientHolder.authenticate("OAuth2", property);
        assertThat(result.getTokenPosition()).isEqualTo(TokenPositionEnum.HEADER);
        assertThat(result.getTokenName()).isEqualTo("Authorization");
        assertThat(result.getTtl()).isBetween(Duration.ofMinutes(59), Duration.ofHours(1));
        String partner = "Basic " + java.util.Base64.getEncoder().encodeToString("partner-app:partner-secret".getBytes());
        assertThat(AuthServer.post("/oauth2/introspect", "token=" + result.getTokenValue().replaceFirst("^Bearer ", ""),
                "Authorization", partner).body()).contains("\"sub\":\"partner-app\"", "\"active\":true");
        assertThat(redis().getExpire("test:partner-token", TimeUnit.SECONDS)).isBetween(3500L, 3600L);
        assertThat(AuthClientHolder.authenticate("OAuth2", property).getTokenValue()).isEqualTo(result.getTokenValue());
    }

    @Test
    void urlPermissionAndActuatorGuard() {
        String clerk = AuthTokens.bearer(AuthTokens.user("kate", 17L, Duration.ofMinutes(10), "ROLE_CLERK"));
        String admin = AuthTokens.bearer(AuthTokens.user("leo", 18L, Duration.ofMinutes(10), "ROLE_ORDER_ADMIN"));

        HttpResponse<String> forbidden = RunningProgram.get("/api/orders", "Authorization", clerk);
        assertThat(forbidden.statusCode()).isEqualTo(403);
        assertThat(forbidden.body()).contains("\"code\" : 403");
        assertThat(RunningProgram.get("/api/orders", "Authorization", admin).statusCode()).isEqualTo(200);

        assertThat(RunningProgram.get("/actuator/health").statusCode()).isEqualTo(401);
        assertThat(RunningProgram.get("/actuator/health", "Authorization", admin).statusCode()).isEqualTo(403);
        assertThat(RunningProgram.get("/actuator/health", "Authorization", AuthTokens.admin()).statusCode()).isEqualTo(200);
    }

    private static UserTransferHelper userTransferHelper() {
        return UserTransferHelper.getInstance(String.format(AUTH_SERVER, RunningProgram.port()));
    }

    private static AuthUserDTO casUser(String username) {
        AuthUserDTO user = new AuthUserDTO();
        user.setUsername(username);
        user.setEnabled(true);
        return user;
    }

    @SuppressWarnings("unchecked")
    private static RedisTemplate<Object, Object> redis() {
        return RunningProgram.context().getBean("redisTemplate", RedisTemplate.class);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }
}
