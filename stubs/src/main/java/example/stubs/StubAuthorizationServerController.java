package example.stubs;

import com.dradanex.boot.auth.model.Result;
import com.dradanex.boot.auth.sso.model.UserInfoDTO;
import com.dradanex.boot.util.JwtUtil;
import com.nimbusds.jose.jwk.RSAKey;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 替身：代替OAuth2认证服务cloudt-authorization（在认证服务的议题完成前）及其单点登录票据接口。
 * <p>
 * 地址为程序自身的/stub/auth（配置elitesland.authorization.sdk.auth-server指向这里）。
 * 客户端来自配置stubs.auth-server.clients（客户端ID: 密钥）；授权码、签发的token（以程序的RSAKey签名）
 * 及票据保存在内存中，各接口按保存的内容应答。授权时以参数username代替登录。
 */
@RestController
@RequestMapping("/stub/auth")
public class StubAuthorizationServerController {

    private static final Duration TOKEN_TTL = Duration.ofHours(1);

    private final Map<String, String> clients;
    private final JwtEncoder jwtEncoder;
    private final StubUserCentreController userCentre;

    /**
     * 授权码 -> 授权请求
     */
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    /**
     * 有效的token -> 账号（客户端模式时为客户端ID）
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /**
     * 票据 -> 账号
     */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();

    public StubAuthorizationServerController(Environment environment, RSAKey rsaKey, StubUserCentreController userCentre) {
        this.clients = Binder.get(environment).bind("stubs.auth-server.clients", Bindable.mapOf(String.class, String.class))
                .orElse(Map.of());
        this.jwtEncoder = JwtUtil.buildJwtEncoder(rsaKey);
        this.userCentre = userCentre;
    }

    /**
     * token是否由此签发且未注销
     */
    boolean isValidToken(String authorization) {
        return authorization != null && tokens.containsKey(authorization.replaceFirst("(?i)^bearer ", ""));
    }

    @GetMapping("/.well-known/openid-configuration")
    public Map<String, Object> metadata(HttpServletRequest request) {
        String issuer = UriComponentsBuilder.fromHttpUrl(request.getRequestURL().toString()).replacePath("/stub/auth").toUriString();
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("issuer", issuer);
        metadata.put("authorization_endpoint", issuer + "/oauth2/authorize");
        metadata.put("token_endpoint", issuer + "/oauth2/token");
        metadata.put("userinfo_endpoint", issuer + "/userinfo");
        metadata.put("revocation_endpoint", issuer + "/oauth2/revoke");
        metadata.put("jwks_uri", issuer + "/oauth2/jwks");
        return metadata;
    }

    @GetMapping("/oauth2/authorize")
    public ResponseEntity<Void> authorize(@RequestParam Map<String, String> params) {
        if (!clients.containsKey(params.get("client_id")) || !"code".equals(params.get("response_type"))
                || params.get("username") == null || params.get("redirect_uri") == null) {
            return ResponseEntity.badRequest().build();
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, params);
        URI location = UriComponentsBuilder.fromUriString(params.get("redirect_uri"))
                .queryParam("code", code)
                .queryParamIfPresent("state", Optional.ofNullable(params.get("state")))
                .build().toUri();
        return ResponseEntity.status(HttpStatus.FOUND).location(location).build();
    }

    @PostMapping("/oauth2/token")
    public ResponseEntity<Map<String, Object>> token(@RequestParam Map<String, String> params) {
        String clientId = params.get("client_id");
        if (!clientAuthenticated(params)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("error", "invalid_client"));
        }
        if ("client_credentials".equals(params.get("grant_type"))) {
            return ResponseEntity.ok(issue(clientId, clientId, "cli"));
        }
        Map<String, String> request = codes.remove(String.valueOf(params.get("code")));
        if (!"authorization_code".equals(params.get("grant_type")) || request == null
                || !clientId.equals(request.get("client_id"))
                || !request.get("redirect_uri").equals(params.get("redirect_uri"))
                || !pkceMatches(request.get("code_challenge"), params.get("code_verifier"))) {
            return ResponseEntity.badRequest().body(Map.of("error", "invalid_grant"));
        }
        return ResponseEntity.ok(issue(request.get("username"), clientId, null));
    }

    @GetMapping("/userinfo")
    public ResponseEntity<Map<String, Object>> userinfo(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization) {
        if (!isValidToken(authorization)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        String username = tokens.get(authorization.replaceFirst("(?i)^bearer ", ""));
        Map<String, Object> userInfo = new LinkedHashMap<>();
        userInfo.put("sub", username);
        userInfo.put("cloudt_ui", userCentre.userIdOf(username));
        return ResponseEntity.ok(userInfo);
    }

    @PostMapping("/oauth2/revoke")
    public ResponseEntity<Void> revoke(@RequestParam Map<String, String> params) {
        if (!clientAuthenticated(params)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        tokens.remove(String.valueOf(params.get("token")));
        return ResponseEntity.ok().build();
    }

    @GetMapping("/oauth/sso/ticket")
    public Result<String> ticket(@RequestParam("account_type") String accountType, @RequestParam String account) {
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, account);
        return Result.ok(ticket);
    }

    @GetMapping("/oauth/sso/userInfo")
    public Result<UserInfoDTO> ticketUserInfo(@RequestParam String ticket) {
        String username = tickets.get(ticket);
        if (username == null) {
            return Result.fail("票据无效");
        }
        UserInfoDTO userInfo = new UserInfoDTO();
        userInfo.setUsername(username);
        Long userId = userCentre.userIdOf(username);
        userInfo.setUserId(userId == null ? null : userId.toString());
        return Result.ok(userInfo);
    }

    @DeleteMapping("/oauth/sso/revoke")
    public Result<String> revokeTicket(@RequestParam String ticket) {
        return tickets.remove(ticket) == null ? Result.fail("票据无效") : Result.ok(ticket);
    }

    private Map<String, Object> issue(String subject, String clientId, String principalType) {
        Instant now = Instant.now();
        JwtClaimsSet.Builder claims = JwtClaimsSet.builder()
                .subject(subject)
                .audience(List.of(clientId))
                .issuedAt(now)
                .expiresAt(now.plus(TOKEN_TTL));
        if (principalType != null) {
            claims.claim("yst_pt", principalType);
        }
        String token = jwtEncoder.encode(JwtEncoderParameters.from(JwsHeader.with(SignatureAlgorithm.RS256).build(),
                claims.build())).getTokenValue();
        tokens.put(token, subject);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("access_token", token);
        result.put("token_type", "Bearer");
        result.put("expires_in", TOKEN_TTL.toSeconds());
        return result;
    }

    private boolean clientAuthenticated(Map<String, String> params) {
        String secret = params.get("client_secret");
        return secret != null && secret.equals(clients.get(params.get("client_id")));
    }

    private boolean pkceMatches(String challenge, String verifier) {
        if (challenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
        } catch (Exception e) {
            return false;
        }
    }
}
