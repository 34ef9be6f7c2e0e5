/*
 * Carries LDAP login input as an unauthenticated authentication token, with the username as
 * principal and the password as credentials. convert reads the terminal, username, password,
 * identity and ldap_attrs request parameters into a new token. It parses ldap_attrs into the
 * attributes map, and loginType always reports LDAP.
 */
package com.dradanex.boot.auth.provider.security.grant.ldap;

import com.dradanex.boot.auth.client.common.LoginType;
import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.cloudt.common.constant.Terminal;
import com.dradanex.cloudt.context.util.HttpServletUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.lang.NonNull;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * LDAP Token
 *
 */
public class LdapAuthenticationToken extends AbstractCustomAuthenticationToken<LdapAuthenticationToken> {

    /**
     * A fixed serialVersionUID keeps serialized tokens readable while the class shape stays
     * compatible.
     */
    private static final long serialVersionUID = 1932997481796678346L;

    /**
     * 其它参数字典格式：[key]=[value]，使用&分隔
     * 如：param1=value1&param2=value2&...&paramN=valueN
     */
    private Map<String, Object> attributes;

    public LdapAuthenticationToken() {
        // The no-argument constructor starts with null principal and credentials, and convert
        // fills them through setters.
        super(null, null);
    }

    public LdapAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }

    public LdapAuthenticationToken(Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    /**
     * @return 登录类型
     */
    @NonNull
    @Override
    public LoginType loginType() {
        return LoginType.LDAP;
    }

    /**
     * @param request Http请求
     * @return 从request转换出AuthenticationToken
     */
    @NonNull
    @Override
    public LdapAuthenticationToken convert(@NonNull HttpServletRequest request) {
        MultiValueMap<String, String> parameters = HttpServletUtil.getParameters(request);
        String terminalParam = parameters.getFirst("terminal");
        Terminal terminal = null;
        // The terminal stays null when the parameter is absent or blank, so Terminal.parse is only
        // called with text.
        if (StringUtils.hasText(terminalParam)) {
            terminal = Terminal.parse(terminalParam);
        }
        LdapAuthenticationToken authenticationToken = new LdapAuthenticationToken();
        authenticationToken.setTerminal(terminal);
        authenticationToken.setPrincipal(parameters.getFirst("username"));
        authenticationToken.setCredentials(parameters.getFirst("password"));
        // The token is marked unauthenticated explicitly, because it holds only submitted input
        // until a provider verifies it.
        authenticationToken.setAuthenticated(false);
        authenticationToken.setIdentity(parameters.getFirst("identity"));

        String attrs = parameters.getFirst("ldap_attrs");
        if (StringUtils.hasText(attrs)) {
            // Each pair is split on "=", and pairs with a blank key or value are dropped. On a
            // duplicate key the first value wins. For example, "a=1&b=&c=2&a=3" gives {a=1, c=2}:
            // "b=" splits to one element, and the later a=3 loses to a=1. With "k=v=w" only "v" is
            // kept.
            Map<String, Object> attrMap = Arrays.stream(attrs.split("&"))
                    .map(t -> t.split("="))
                    .filter(t -> t.length > 1 && StringUtils.hasText(t[0]) && StringUtils.hasText(t[1]))
                    .collect(Collectors.toMap(t -> t[0], t -> t[1], (t1, t2) -> t1));
            // Without a non-blank ldap_attrs parameter, attributes remains null rather than an
            // empty map.
            authenticationToken.setAttributes(attrMap);
        }

        return authenticationToken;
    }

    public Map<String, Object> getAttributes() {
        return this.attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }
}
