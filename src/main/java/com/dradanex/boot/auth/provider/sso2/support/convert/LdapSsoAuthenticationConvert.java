/*
 * Checks Basic-style credentials from a request parameter against an LDAP directory and turns them
 * into an internal authentication token. convert reads the parameter through the inherited
 * getParam, splits it with decodeBasicAuth, and hands the account and password to
 * authenticateByLdap. authenticateByLdap builds an AND search filter and checks the password
 * through an LdapTemplate created by buildLdapTemplate and buildLdapContextSource. A new context
 * source and template are built from the supplied properties on every call, so nothing is shared
 * between requests.
 */
package com.dradanex.boot.auth.provider.sso2.support.convert;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ArrayUtil;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;
import com.dradanex.boot.auth.provider.sso2.common.SsoConvertProperty;
import com.dradanex.boot.auth.provider.sso2.common.SsoTypeEnum;
import com.dradanex.boot.auth.provider.sso2.support.convert.properties.LdapSsoConvertProperty;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;

/**
 * LDAP身份认证方式处理
 *
 */
public class LdapSsoAuthenticationConvert extends BasePlainSsoAuthenticationConvert {

    @Override
    public SsoTypeEnum supportType() {
        return SsoTypeEnum.LDAP;
    }

    @Override
    public <T extends SsoConvertProperty> Class<T> propertyType() {
        // Unchecked cast: the properties later passed to convert must really be
        // LdapSsoConvertProperty, or the cast in convert throws ClassCastException.
        return (Class<T>) LdapSsoConvertProperty.class;
    }

    @Nullable
    @Override
    public <T extends SsoConvertProperty> InternalAuthenticationGranter.InternalAuthenticationToken convert(HttpServletRequest request, HttpServletResponse response, T properties) {
        LdapSsoConvertProperty props = (LdapSsoConvertProperty) properties;

        String value = getParam(request, props.getParamName(), props.getParamIn());

        if (CharSequenceUtil.isBlank(value)) {
            throw new IllegalArgumentException("参数为空:" + props.getParamName());
        }

        // For example, "Basic " followed by the Base64 of "alice:p%40ss" yields ["alice", "p@ss"].
        String[] credentials = decodeBasicAuth(value);
        // A decoded value without a colon gives a one-element array and is rejected here as a
        // missing account, so the next check only catches an empty password.
        if (ArrayUtil.isEmpty(credentials) || CharSequenceUtil.isBlank(credentials[0]) || credentials.length < 2) {
            throw new IllegalArgumentException("授权账户为空");
        }
        if (credentials.length < 2 || CharSequenceUtil.isEmpty(credentials[1])) {
            throw new IllegalArgumentException("授权密码为空");
        }

        // A false result means the directory rejected the credentials; errors raised inside the
        // LDAP call are already wrapped by authenticateByLdap.
        boolean authenticated = authenticateByLdap(credentials[0], credentials[1], props);
        if (!authenticated) {
            throw new AuthorizationException("认证失败, 请确认账户密码一致");
        }

        // The token carries only the configured id type and the account name; the password is not
        // kept.
        return new InternalAuthenticationGranter.InternalAuthenticationToken(props.getIdType(), credentials[0]);
    }


    private String[] decodeBasicAuth(String basicAuth) {
        // Only the "Basic " and "basic " prefixes are removed; any other casing leaves a space in
        // the text, and Base64 decoding then throws IllegalArgumentException.
        if (basicAuth.startsWith("Basic ") || basicAuth.startsWith("basic ")) {
            basicAuth = basicAuth.substring(6);
        }
        // new String without a charset argument uses the platform default charset for the decoded
        // bytes.
        String credentialsString = new String(Base64.getDecoder().decode(basicAuth.getBytes(StandardCharsets.UTF_8)));
        // Limit 2 keeps later colons inside the password: "bob:a:b" gives ["bob", "a:b"].
        String[] credentials = credentialsString.split(":", 2);

        // Each part is URL-decoded, so "+" becomes a space and %xx escapes are resolved; a
        // malformed escape throws IllegalArgumentException.
        return credentials.length == 1 ? new String[]{URLDecoder.decode(credentials[0], StandardCharsets.UTF_8)} :
                new String[]{URLDecoder.decode(credentials[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(credentials[1], StandardCharsets.UTF_8)};
    }

    // 用户认证
    private boolean authenticateByLdap(String principal, String password, LdapSsoConvertProperty props) {
        Map<String, Object> attributes = new HashMap<>(8);
        if (CollUtil.isNotEmpty(props.getLoginAttributes())) {
            attributes.putAll(props.getLoginAttributes());
        }

        // With loginAttributeName "uid" and login attributes {objectClass=person}, the encoded
        // filter is (&(uid=alice)(objectClass=person)); EqualsFilter escapes the values.
        AndFilter filter = new AndFilter().and(new EqualsFilter(props.getLoginAttributeName(), principal));
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            // Integer values use the int form of EqualsFilter; every other value is turned into a
            // filter value with toString.
            filter.and(entry.getValue() instanceof Integer ? new EqualsFilter(entry.getKey(), (Integer) entry.getValue()) :
                    new EqualsFilter(entry.getKey(), entry.getValue().toString()));
        }

        try {
            LdapTemplate ldapTemplate = buildLdapTemplate(props);
            // Searches under the configured base for the filter and tries a bind as the matched
            // entry with the given password.
            return ldapTemplate.authenticate(props.getBase(), filter.encode(), password);
        } catch (Exception e) {
            // Any failure, including a bad URL or a configuration error from building the
            // template, is reported as an AuthorizationException carrying the cause's message.
            throw new AuthorizationException("LDAP认证失败," + e.getMessage(), e);
        }
    }

    private LdapTemplate buildLdapTemplate(LdapSsoConvertProperty props) {
        LdapContextSource contextSource = buildLdapContextSource(props);

        LdapSsoConvertProperty.Template template = props.getTemplate();

        // alwaysApplyingWhenNonNull skips null sources, so the template keeps its own defaults for
        // unset flags.
        PropertyMapper propertyMapper = PropertyMapper.get().alwaysApplyingWhenNonNull();
        LdapTemplate ldapTemplate = new LdapTemplate(contextSource);
        propertyMapper.from(template.isIgnorePartialResultException()).to(ldapTemplate::setIgnorePartialResultException);
        propertyMapper.from(template.isIgnoreNameNotFoundException()).to(ldapTemplate::setIgnoreNameNotFoundException);
        propertyMapper.from(template.isIgnoreSizeLimitExceededException()).to(ldapTemplate::setIgnoreSizeLimitExceededException);

        return ldapTemplate;
    }

    private LdapContextSource buildLdapContextSource(LdapSsoConvertProperty props) {
        // At least one URL is required before a context source is built.
        Assert.notEmpty(props.getUrls(), "LDAP url未配置");

        LdapContextSource source = new LdapContextSource();
        PropertyMapper propertyMapper = PropertyMapper.get().alwaysApplyingWhenNonNull();
        // These credentials are used for the search bind that finds the user entry.
        propertyMapper.from(props.getUsername()).to(source::setUserDn);
        propertyMapper.from(props.getPassword()).to(source::setPassword);

        propertyMapper.from(props.getAnonymousReadOnly()).to(source::setAnonymousReadOnly);
        propertyMapper.from(props.getBase()).to(source::setBase);
        propertyMapper.from(props.getUrls()).to(source::setUrls);
        // The configured environment map is wrapped read-only before the context source receives
        // it.
        propertyMapper.from(props.getBaseEnvironment()).to((baseEnvironment) -> source.setBaseEnvironmentProperties(Collections.unmodifiableMap(baseEnvironment)));

        // Finishes setting up the context source from the values set above, so it has to run after
        // all the setters.
        source.afterPropertiesSet();
        return source;
    }
}
