package example.stubs;

import com.dradanex.boot.auth.cas.model.AuthClientUserDTO;
import com.dradanex.boot.auth.cas.model.AuthUserDTO;
import com.dradanex.boot.auth.model.Result;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：代替统一身份认证中心（CAS用户中心）的账号接口/rpc/cloudt/authorization/user/**。
 * <p>
 * 地址为程序自身的/stub/auth（与认证服务的替身同一地址）。请求须携带认证服务替身签发的客户端token；
 * 账号保存在内存中，各接口按保存的账号应答。续期时长来自配置stubs.user-centre.token-ttl。
 */
@RestController
@RequestMapping("/stub/auth/rpc/cloudt/authorization/user")
public class StubUserCentreController {

    private final Map<Long, AuthUserDTO> users = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final ObjectProvider<StubAuthorizationServerController> authServer;
    private final Duration tokenTtl;

    public StubUserCentreController(ObjectProvider<StubAuthorizationServerController> authServer,
                                    @Value("${stubs.user-centre.token-ttl:2h}") Duration tokenTtl) {
        this.authServer = authServer;
        this.tokenTtl = tokenTtl;
    }

    /**
     * 账号对应的用户ID
     */
    Long userIdOf(String username) {
        return users.values().stream().filter(u -> u.getUsername().equals(username))
                .map(AuthUserDTO::getId).findFirst().orElse(null);
    }

    @PostMapping("/upsertUser")
    public ResponseEntity<Result<Long>> upsertUser(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                                   @RequestBody AuthUserDTO user) {
        if (!authorized(authorization)) {
            return unauthorized();
        }
        return ResponseEntity.ok(StringUtils.hasText(user.getUsername()) ? Result.ok(save(user)) : Result.fail("账号为空"));
    }

    @PostMapping("/upsertUser/batch")
    public ResponseEntity<Result<HashMap<String, Long>>> upsertUserBatch(
            @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
            @RequestParam boolean rollBackAllOnException, @RequestBody List<AuthUserDTO> userList) {
        if (!authorized(authorization)) {
            return unauthorized();
        }
        boolean invalid = userList.stream().anyMatch(u -> !StringUtils.hasText(u.getUsername()));
        if (invalid && rollBackAllOnException) {
            return ResponseEntity.ok(Result.fail("账号为空"));
        }
        HashMap<String, Long> result = new HashMap<>();
        userList.stream().filter(u -> StringUtils.hasText(u.getUsername()))
                .forEach(u -> result.put(u.getUsername(), save(u)));
        return ResponseEntity.ok(Result.ok(result));
    }

    @GetMapping("/getUser")
    public ResponseEntity<Result<AuthUserDTO>> getUser(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                                       @RequestParam Long userId) {
        if (!authorized(authorization)) {
            return unauthorized();
        }
        AuthUserDTO user = users.get(userId);
        return ResponseEntity.ok(user == null ? Result.fail("账号不存在") : Result.ok(user));
    }

    @GetMapping("/getUserByUsername")
    public ResponseEntity<Result<AuthUserDTO>> getUserByUsername(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                                                 @RequestParam String username) {
        if (!authorized(authorization)) {
            return unauthorized();
        }
        Long userId = userIdOf(username);
        return ResponseEntity.ok(userId == null ? Result.fail("账号不存在") : Result.ok(users.get(userId)));
    }

    @PatchMapping("/update/enabled")
    public ResponseEntity<Result<Long>> updateEnabled(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                                      @RequestParam Long userId, @RequestParam boolean enabled) {
        if (!authorized(authorization)) {
            return unauthorized();
        }
        AuthUserDTO user = users.get(userId);
        if (user == null) {
            return ResponseEntity.ok(Result.fail("账号不存在"));
        }
        user.setEnabled(enabled);
        return ResponseEntity.ok(Result.ok(1L));
    }

    @GetMapping("/validateClientUser")
    public ResponseEntity<Result<AuthClientUserDTO>> validateClientUser(
            @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
            @RequestParam String clientId, @RequestParam Long userId) {
        if (!authorized(authorization)) {
            return unauthorized();
        }
        AuthUserDTO user = users.get(userId);
        if (user == null || Boolean.FALSE.equals(user.getEnabled())) {
            return ResponseEntity.ok(Result.fail("账号不存在或已禁用"));
        }
        AuthClientUserDTO clientUser = new AuthClientUserDTO();
        clientUser.setTokenRenewal(true);
        clientUser.setTokenTtl(tokenTtl);
        return ResponseEntity.ok(Result.ok(clientUser));
    }

    private Long save(AuthUserDTO user) {
        Long id = userIdOf(user.getUsername());
        user.setId(id == null ? ids.incrementAndGet() : id);
        users.put(user.getId(), user);
        return user.getId();
    }

    private boolean authorized(String authorization) {
        return authServer.getObject().isValidToken(authorization);
    }

    private static <T> ResponseEntity<T> unauthorized() {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    }
}
