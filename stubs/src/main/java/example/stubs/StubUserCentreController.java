package example.stubs;

import com.dradanex.boot.auth.cas.model.AuthClientUserDTO;
import com.dradanex.boot.auth.cas.model.AuthUserDTO;
import com.dradanex.boot.auth.cas.model.UserDetailExtendDTO;
import com.dradanex.boot.auth.cas.model.login.AuthLoginLogSaveDTO;
import com.dradanex.boot.auth.cas.model.pwd.AuthPwdUpdateDTO;
import com.dradanex.boot.auth.model.Result;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：代替统一身份认证中心（CAS用户中心）的接口/rpc/cloudt/authorization/**（账号、登录校验、登录日志、客户端校验）。
 * <p>
 * 认证中心与认证服务同一地址（配置elitesland.authorization.sdk.auth-server、issuer-url指向程序自身）。请求须携带本程序认证服务
 * 签发且有效的token（客户端模式）；账号、密码、登录日志保存在内存中，各接口按保存的内容应答。续期时长来自配置stubs.user-centre.token-ttl。
 */
@RestController
@RequestMapping("/rpc/cloudt/authorization")
public class StubUserCentreController {

    private final Map<Long, AuthUserDTO> users = new ConcurrentHashMap<>();
    private final Map<Long, String> passwords = new ConcurrentHashMap<>();
    private final List<AuthLoginLogSaveDTO> loginLogs = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final OAuth2AuthorizationService authorizationService;
    private final RegisteredClientRepository clientRepository;
    private final PasswordEncoder passwordEncoder;
    private final Duration tokenTtl;

    public StubUserCentreController(OAuth2AuthorizationService authorizationService, RegisteredClientRepository clientRepository,
                                    PasswordEncoder passwordEncoder, @Value("${stubs.user-centre.token-ttl:2h}") Duration tokenTtl) {
        this.authorizationService = authorizationService;
        this.clientRepository = clientRepository;
        this.passwordEncoder = passwordEncoder;
        this.tokenTtl = tokenTtl;
    }

    /**
     * 收到的登录日志
     */
    public List<AuthLoginLogSaveDTO> getLoginLogs() {
        return loginLogs;
    }

    @PostMapping("/user/upsertUser")
    public ResponseEntity<Result<Long>> upsertUser(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                                   @RequestBody AuthUserDTO user) {
        return answer(authorization, () -> StringUtils.hasText(user.getUsername()) ? Result.ok(save(user)) : Result.fail("账号为空"));
    }

    @PostMapping("/user/upsertUser/batch")
    public ResponseEntity<Result<HashMap<String, Long>>> upsertUserBatch(
            @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
            @RequestParam boolean rollBackAllOnException, @RequestBody List<AuthUserDTO> userList) {
        return answer(authorization, () -> {
            boolean invalid = userList.stream().anyMatch(u -> !StringUtils.hasText(u.getUsername()));
            if (invalid && rollBackAllOnException) {
                return Result.fail("账号为空");
            }
            HashMap<String, Long> result = new HashMap<>();
            userList.stream().filter(u -> StringUtils.hasText(u.getUsername()))
                    .forEach(u -> result.put(u.getUsername(), save(u)));
            return Result.ok(result);
        });
    }

    @GetMapping("/user/getUser")
    public ResponseEntity<Result<AuthUserDTO>> getUser(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                                       @RequestParam Long userId) {
        return answer(authorization, () -> users.containsKey(userId) ? Result.ok(users.get(userId)) : Result.fail("账号不存在"));
    }

    @GetMapping("/user/getUserByUsername")
    public ResponseEntity<Result<AuthUserDTO>> getUserByUsername(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                                                 @RequestParam String username) {
        return answer(authorization, () -> {
            Long userId = userIdOf(username);
            return userId == null ? Result.fail("账号不存在") : Result.ok(users.get(userId));
        });
    }

    @PatchMapping("/user/update/enabled")
    public ResponseEntity<Result<Long>> updateEnabled(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                                      @RequestParam Long userId, @RequestParam boolean enabled) {
        return answer(authorization, () -> {
            AuthUserDTO user = users.get(userId);
            if (user == null) {
                return Result.fail("账号不存在");
            }
            user.setEnabled(enabled);
            return Result.ok(1L);
        });
    }

    @PutMapping("/user/update/pwd/v1")
    public ResponseEntity<Result<Long>> updatePwd(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                                  @RequestBody AuthPwdUpdateDTO updateDTO) {
        return answer(authorization, () -> {
            if (!users.containsKey(updateDTO.getUserId())) {
                return Result.fail("账号不存在");
            }
            passwords.put(updateDTO.getUserId(), passwordEncoder.encode(updateDTO.getPassword()));
            return Result.ok(updateDTO.getUserId());
        });
    }

    @GetMapping("/user/validateLogin")
    public ResponseEntity<Result<UserDetailExtendDTO>> validateLogin(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                                                     @RequestParam Long userId, @RequestParam String pwd) {
        return answer(authorization, () -> {
            AuthUserDTO user = users.get(userId);
            String encoded = passwords.get(userId);
            if (user == null || encoded == null || !passwordEncoder.matches(pwd, encoded)) {
                return Result.fail("账号或密码错误");
            }
            UserDetailExtendDTO extend = new UserDetailExtendDTO();
            extend.setEnabled(!Boolean.FALSE.equals(user.getEnabled()));
            extend.setLocked(false);
            return Result.ok(extend);
        });
    }

    @GetMapping("/user/validateClientUser")
    public ResponseEntity<Result<AuthClientUserDTO>> validateClientUser(
            @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
            @RequestParam String clientId, @RequestParam Long userId) {
        return answer(authorization, () -> {
            AuthUserDTO user = users.get(userId);
            if (user == null || Boolean.FALSE.equals(user.getEnabled())) {
                return Result.fail("账号不存在或已禁用");
            }
            AuthClientUserDTO clientUser = new AuthClientUserDTO();
            clientUser.setTokenRenewal(true);
            clientUser.setTokenTtl(tokenTtl);
            return Result.ok(clientUser);
        });
    }

    @PostMapping("/loginLog/save")
    public ResponseEntity<Result<Long>> saveLoginLog(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                                     @RequestBody AuthLoginLogSaveDTO logDTO) {
        return answer(authorization, () -> {
            loginLogs.add(logDTO);
            return Result.ok((long) loginLogs.size());
        });
    }

    @GetMapping("/client/validateClient")
    public ResponseEntity<Result<Boolean>> validateClient(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                                          @RequestParam String clientId, @RequestParam String clientSecret) {
        return answer(authorization, () -> {
            RegisteredClient client = clientRepository.findByClientId(clientId);
            return Result.ok(client != null && passwordEncoder.matches(clientSecret, client.getClientSecret()));
        });
    }

    private Long userIdOf(String username) {
        return users.values().stream().filter(u -> Objects.equals(u.getUsername(), username))
                .map(AuthUserDTO::getId).findFirst().orElse(null);
    }

    private Long save(AuthUserDTO user) {
        Long id = userIdOf(user.getUsername());
        user.setId(id == null ? ids.incrementAndGet() : id);
        users.put(user.getId(), user);
        return user.getId();
    }

    /**
     * 携带认证服务签发且有效的token时应答
     */
    private <T> ResponseEntity<T> answer(String authorization, Supplier<T> result) {
        String token = authorization == null ? null : authorization.replaceFirst("(?i)^bearer ", "");
        OAuth2Authorization issued = StringUtils.hasText(token) ? authorizationService.findByToken(token, OAuth2TokenType.ACCESS_TOKEN) : null;
        if (issued == null || issued.getAccessToken() == null || !issued.getAccessToken().isActive()) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        return ResponseEntity.ok(result.get());
    }
}
