package example;

import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.util.JwtUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.vo.SysUserDTO;
import com.nimbusds.jose.jwk.RSAKey;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;

/**
 * 测试用token：以程序的RSAKey签发，用户token同认证服务登录后一样把用户缓存在token下
 */
final class AuthTokens {

    private AuthTokens() {
    }

    static String sign(Map<String, Object> claims, Duration ttl) {
        return sign(RunningProgram.context(), claims, ttl);
    }

    /**
     * 以指定实例的RSAKey签发
     */
    static String sign(ConfigurableApplicationContext context, Map<String, Object> claims, Duration ttl) {
        RSAKey rsaKey = context.getBean(RSAKey.class);
        JwtClaimsSet.Builder builder = JwtClaimsSet.builder().issuedAt(Instant.now().minus(Duration.ofHours(1))).expiresAt(Instant.now().plus(ttl))
                .audience(List.of("cloudt-example"));
        claims.forEach(builder::claim);
        return JwtUtil.buildJwtEncoder(rsaKey).encode(JwtEncoderParameters.from(
                JwsHeader.with(SignatureAlgorithm.RS256).build(), builder.build())).getTokenValue();
    }

    /**
     * 用户token，用户缓存的有效期同token
     */
    static String user(String username, long userId, Duration ttl, String... roles) {
        return user(username, userId, ttl, Map.of(), roles);
    }

    static String user(String username, long userId, Duration ttl, Map<String, Object> extraClaims, String... roles) {
        Map<String, Object> claims = new HashMap<>(extraClaims);
        claims.put("sub", username);
        claims.put("yst_pt", "us");
        claims.put("yst_ui", userId);
        claims.put("yst_un", username);
        claims.put("yst_ti", 7L);
        String token = sign(claims, ttl);
        RunningProgram.context().getBean(AuthenticationCache.class).setUserDetail(token, userDetails(username, userId, roles), ttl);
        return token;
    }

    static GeneralUserDetails userDetails(String username, long userId, String... roles) {
        SysUserDTO user = new SysUserDTO();
        user.setId(userId);
        user.setUsername(username);
        user.setTenantId(7L);
        user.setRoleCodes(Set.of(roles));
        return new GeneralUserDetails(user);
    }

    /**
     * 系统管理员（actuator）
     */
    static String admin() {
        return bearer(sign(Map.of("sub", "admin"), Duration.ofMinutes(10)));
    }

    static String bearer(String token) {
        return "Bearer " + token;
    }
}
