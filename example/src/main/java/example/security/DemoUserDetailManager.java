package example.security;

import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.provider.provider.user.AbstractUserDetailManager;
import com.dradanex.boot.common.param.IdCodeNameParam;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.vo.SysUserDTO;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 示例应用的用户：表demo_user（第三方账号绑定在demo_user_open_id）
 */
@Component
public class DemoUserDetailManager extends AbstractUserDetailManager {

    private static final String SELECT = "select id, username, password, mobile, email, tenant_id, role_codes, enabled, cas_user_id from cloudt.demo_user ";

    private final JdbcTemplate jdbcTemplate;

    public DemoUserDetailManager(AuthorizationProperties authorizationProperties, JdbcTemplate jdbcTemplate) {
        super(authorizationProperties);
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public GeneralUserDetails loadUserByUsername(String username) {
        return load("where username = ?", username);
    }

    @Override
    public GeneralUserDetails loadUserByMobile(String mobile) {
        return load("where mobile = ?", mobile);
    }

    @Override
    public GeneralUserDetails loadUserByEmail(String email) {
        return load("where email = ?", email);
    }

    @Override
    public GeneralUserDetails loadUserById(String userId) {
        return load("where id = ?", Long.valueOf(userId));
    }

    @Override
    public GeneralUserDetails loadUserByAccount(String account) {
        return load("where username = ? or mobile = ? or email = ?", account, account, account);
    }

    @Override
    public GeneralUserDetails loadUserByWechatOpenid(String wechatOpenid) {
        return load("where id in (select user_id from cloudt.demo_user_open_id where open_id = ?)", wechatOpenid);
    }

    @Override
    public GeneralUserDetails loadUserByOpenId(String appId, String openId) {
        return load("where id = (select user_id from cloudt.demo_user_open_id where app_id = ? and open_id = ?)", appId, openId);
    }

    /**
     * 手机号不存在时以手机号为账号注册
     */
    @Override
    public GeneralUserDetails registerOnLoadUserByMobileNotFound(String mobile) {
        jdbcTemplate.update("insert into cloudt.demo_user(username, mobile) values (?, ?) on conflict do nothing", mobile, mobile);
        return loadUserByMobile(mobile);
    }

    private GeneralUserDetails load(String where, Object... args) {
        List<SysUserDTO> users = jdbcTemplate.query(SELECT + where, rowMapper(), args);
        return users.isEmpty() ? null : wrapUserDetails(users.get(0));
    }

    private RowMapper<SysUserDTO> rowMapper() {
        return (rs, rowNum) -> {
            SysUserDTO user = new SysUserDTO();
            user.setId(rs.getLong("id"));
            user.setUsername(rs.getString("username"));
            user.setPassword(rs.getString("password"));
            user.setMobile(rs.getString("mobile"));
            user.setEmail(rs.getString("email"));
            user.setEnabled(rs.getBoolean("enabled"));
            long casUserId = rs.getLong("cas_user_id");
            user.setCasUserId(rs.wasNull() ? null : casUserId);
            long tenantId = rs.getLong("tenant_id");
            if (!rs.wasNull()) {
                user.setTenantId(tenantId);
                user.setSysTenantVO(tenantClientProvider.getTenant(tenantId));
            }
            String roleCodes = rs.getString("role_codes");
            if (StringUtils.hasText(roleCodes)) {
                user.setRoleCodes(new HashSet<>(Arrays.asList(roleCodes.split(","))));
                // 同系统服务的用户：角色列表的编码不带前缀（数据权限按它匹配），roleCodes由wrapUserDetails加前缀
                user.setRoles(user.getRoleCodes().stream().map(code -> {
                    IdCodeNameParam role = new IdCodeNameParam();
                    role.setCode(code);
                    return role;
                }).collect(Collectors.toList()));
            }
            return user;
        };
    }
}
