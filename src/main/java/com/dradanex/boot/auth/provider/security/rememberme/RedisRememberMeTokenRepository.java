/*
 * Stores Spring Security persistent remember-me tokens in Redis as two keys per login: one keyed
 * by series that holds a serializable record, and one keyed by username that holds that series.
 * Creation and update rewrite both keys with the same TTL, so the pair expires together. Removal
 * follows the username key to the series and deletes both. Lookups answer only on one request URI
 * and also put the stored record on the current request. Every method except removeUserTokens
 * needs a current HTTP request, and creation reads the login type from the security context.
 */
package com.dradanex.boot.auth.provider.security.rememberme;

import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.boot.auth.client.tool.RedisHelper;
import com.dradanex.cloudt.context.util.HttpServletUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;

public class RedisRememberMeTokenRepository implements PersistentTokenRepository {
    /**
     * token存储的key前缀
     */
    private final String KEY_PREFIX = "cloudt:auth:rememberMe:";
    /**
     * 权限验证接口
     */
    private final String URI_VALIDATE_REMEMBER_ME = "/oauth/login/attempt";

    private final RedisHelper redisHelper;
    /**
     * TTL in seconds for both keys; each create or update resets it on both.
     */
    private final int tokenTtlSeconds;

    public RedisRememberMeTokenRepository(final RedisHelper redisHelper, final int tokenTtlSeconds) {
        this.redisHelper = redisHelper;
        this.tokenTtlSeconds = tokenTtlSeconds;
    }

    @Override
    public void createNewToken(final PersistentRememberMeToken token) {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        final HttpServletRequest request = HttpServletUtil.currentRequest();
        final CustomPersistentRememberMeToken rememberMeToken = new CustomPersistentRememberMeToken();
        rememberMeToken.setUsername(token.getUsername());
        rememberMeToken.setSeries(token.getSeries());
        rememberMeToken.setTokenValue(token.getTokenValue());
        rememberMeToken.setDate(token.getDate());
        // The login type is recorded only for AbstractCustomAuthenticationToken authentications;
        // otherwise loginType stays null.
        if (authentication instanceof AbstractCustomAuthenticationToken) {
            rememberMeToken.setLoginType(((AbstractCustomAuthenticationToken) authentication).loginType().getType());
        }
        // An absent attribute gives a null platformId; the cast requires any value present to be a
        // Long.
        rememberMeToken.setPlatformId((Long) request.getAttribute("cloudtPlatformId"));
        redisHelper.execute(redisUtils -> {
            redisUtils.set(KEY_PREFIX + token.getSeries(), rememberMeToken, tokenTtlSeconds, TimeUnit.SECONDS);
            // The username key holds only one series, so a later create for the same user replaces
            // it, and removeUserTokens then deletes only that latest series record.
            redisUtils.set(KEY_PREFIX + token.getUsername(), token.getSeries(), tokenTtlSeconds, TimeUnit.SECONDS);
            return null;
        });
    }

    @Override
    public void updateToken(final String series, final String tokenValue, final Date lastUsed) {
        redisHelper.execute(redisUtils -> {
            // This expects the series record to still exist, as it does when the call follows a
            // successful getTokenForSeries; the username comes from the stored record rather than
            // a parameter.
            final CustomPersistentRememberMeToken rememberMeToken = (CustomPersistentRememberMeToken) redisUtils.get(KEY_PREFIX + series);
            rememberMeToken.setTokenValue(tokenValue);
            rememberMeToken.setDate(lastUsed);
            redisUtils.set(KEY_PREFIX + series, rememberMeToken, tokenTtlSeconds, TimeUnit.SECONDS);
            //更新用户名对应的key过期时间
            redisUtils.set(KEY_PREFIX + rememberMeToken.getUsername(), series, tokenTtlSeconds, TimeUnit.SECONDS);
            return null;
        });
    }

    @Override
    public PersistentRememberMeToken getTokenForSeries(String seriesId) {
        final String uri = HttpServletUtil.currentRequest().getRequestURI();
        if (!URI_VALIDATE_REMEMBER_ME.equals(uri)) {
            return null;
        }
        // Null here means the series key was never written or has expired.
        final CustomPersistentRememberMeToken token = redisHelper.execute(redisUtils -> (CustomPersistentRememberMeToken) redisUtils.get(KEY_PREFIX + seriesId));
        if (token == null) {
            return null;
        }
        // The full record, including loginType and platformId that PersistentRememberMeToken
        // cannot carry, is kept on the request for later steps in the same request.
        HttpServletUtil.currentRequest().setAttribute("cloudtRememberMeToken", token);
        // Spring receives a plain copy built from the four shared fields.
        return new PersistentRememberMeToken(token.getUsername(), token.getSeries(), token.getTokenValue(), token.getDate());
    }

    @Override
    public void removeUserTokens(String username) {
        redisHelper.execute(redisUtils -> {
            String series = (String) redisUtils.get(KEY_PREFIX + username);
            // A missing username key means nothing is stored or it already expired, so nothing is
            // deleted.
            if (series == null) {
                return null;
            }
            // The series record and the username pointer are removed in a single delete call.
            redisUtils.del(KEY_PREFIX + series, KEY_PREFIX + username);
            return null;
        });
    }

    /**
     * The value stored under each series key extends Spring's token fields with a login type and a
     * platform id, and is Serializable so Redis can hold it.
     */
    public static class CustomPersistentRememberMeToken implements Serializable {
        /**
         * A fixed serialVersionUID keeps records already in Redis readable after compatible
         * changes to this class.
         */
        private static final long serialVersionUID = -5659593124002157202L;
        private String username;
        private String series;
        private String tokenValue;
        private Date date;
        private String loginType;
        private Long platformId;

        /**
         * @return the username
         */
        public String getUsername() {
            return username;
        }

        /**
         * @return the series
         */
        public String getSeries() {
            return series;
        }

        /**
         * @return the tokenValue
         */
        public String getTokenValue() {
            return tokenValue;
        }

        /**
         * @return the date
         */
        public Date getDate() {
            return date;
        }

        /**
         * @return the loginType
         */
        public String getLoginType() {
            return loginType;
        }

        /**
         * @return the platformId
         */
        public Long getPlatformId() {
            return platformId;
        }

        /**
         * @param username the username to set
         */
        public void setUsername(final String username) {
            this.username = username;
        }

        /**
         * @param series the series to set
         */
        public void setSeries(final String series) {
            this.series = series;
        }

        /**
         * @param tokenValue the tokenValue to set
         */
        public void setTokenValue(final String tokenValue) {
            this.tokenValue = tokenValue;
        }

        /**
         * @param date the date to set
         */
        public void setDate(final Date date) {
            this.date = date;
        }

        /**
         * @param loginType the loginType to set
         */
        public void setLoginType(final String loginType) {
            this.loginType = loginType;
        }

        /**
         * @param platformId the platformId to set
         */
        public void setPlatformId(final Long platformId) {
            this.platformId = platformId;
        }
    }
}
