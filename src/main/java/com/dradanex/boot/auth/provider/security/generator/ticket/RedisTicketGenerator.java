package com.dradanex.boot.auth.provider.security.generator.ticket;

import com.dradanex.boot.auth.client.tool.RedisHelper;
import com.dradanex.boot.auth.provider.security.TokenPropertiesProvider;
import com.dradanex.boot.auth.sso.model.UserInfoDTO;
import com.dradanex.cloudt.system.vo.SysUserDTO;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * 票据保存在Redis中，有效期同token
 */
public class RedisTicketGenerator implements TicketGenerator {

    private static final String KEY_PREFIX = "cloudt:auth:sso:ticket:";

    private final RedisHelper redisHelper;
    private final TokenPropertiesProvider tokenPropertiesProvider;

    public RedisTicketGenerator(RedisHelper redisHelper, TokenPropertiesProvider tokenPropertiesProvider) {
        this.redisHelper = redisHelper;
        this.tokenPropertiesProvider = tokenPropertiesProvider;
    }

    @Override
    public String generate(SysUserDTO user) {
        UserInfoDTO userInfo = new UserInfoDTO();
        userInfo.setUserId(user.getId() == null ? null : user.getId().toString());
        userInfo.setUsername(user.getUsername());
        userInfo.setMobile(user.getMobile());
        userInfo.setEmail(user.getEmail());

        String ticket = UUID.randomUUID().toString().replace("-", "");
        Duration ttl = tokenPropertiesProvider.get().getTokenTtl();
        redisHelper.execute(redisUtils -> redisUtils.set(KEY_PREFIX + ticket, userInfo, ttl.toSeconds(), TimeUnit.SECONDS));
        return ticket;
    }

    @Override
    public UserInfoDTO obtain(String ticket) {
        return redisHelper.execute(redisUtils -> (UserInfoDTO) redisUtils.get(KEY_PREFIX + ticket));
    }

    @Override
    public void remove(String ticket) {
        redisHelper.execute(redisUtils -> {
            redisUtils.del(KEY_PREFIX + ticket);
            return null;
        });
    }
}
