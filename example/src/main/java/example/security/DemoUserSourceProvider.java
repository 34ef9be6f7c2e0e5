package example.security;

import com.dradanex.boot.auth.cas.UserSourceProvider;
import com.dradanex.boot.auth.cas.model.AuthUserDTO;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 待同步至统一身份认证中心的本地用户：表demo_user中尚无认证中心用户ID的用户（如短信登录时自动注册的），同步成功后记录认证中心的用户ID。
 * <p>
 * 有本地密码的用户不同步：同步的账号不带密码，而已同步的用户以认证中心的密码校验。
 */
@Component
public class DemoUserSourceProvider implements UserSourceProvider {

    private final JdbcTemplate jdbcTemplate;
    private final AtomicInteger queries = new AtomicInteger();

    public DemoUserSourceProvider(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 查询待同步用户的次数
     */
    public int getQueries() {
        return queries.get();
    }

    @Override
    public List<AuthUserDTO> queryUserList(int size) {
        queries.incrementAndGet();
        return jdbcTemplate.query("select username, mobile, email, enabled from cloudt.demo_user"
                + " where cas_user_id is null and password is null order by id limit ?", (rs, rowNum) -> {
            AuthUserDTO user = new AuthUserDTO();
            user.setUsername(rs.getString("username"));
            user.setMobile(rs.getString("mobile"));
            user.setEmail(rs.getString("email"));
            user.setEnabled(rs.getBoolean("enabled"));
            return user;
        }, size);
    }

    @Override
    public void successCallback(HashMap<String, Long> result) {
        result.forEach((username, casUserId) ->
                jdbcTemplate.update("update cloudt.demo_user set cas_user_id = ? where username = ?", casUserId, username));
    }
}
