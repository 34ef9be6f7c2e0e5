/*
 * Checks a login against an LDAP directory and then loads the matching local user details. Spring
 * first injects the LDAP settings through the setter, and then afterPropertiesSet builds the
 * LdapTemplate, but only when the settings are present and enabled. On each login, retrieveUser
 * calls authenticateByLdap, which builds an AND filter from the login attribute, the configured
 * attributes and the token's attributes, then binds with the supplied password. After a successful
 * bind, the configured account type picks which user lookup turns the principal into
 * GeneralUserDetails.
 */
package com.dradanex.boot.auth.provider.security.grant.ldap;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.provider.config.properties.LdapProperties;
import com.dradanex.boot.auth.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.jackson.mixin.grant.MixinLdapAuthenticationToken;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.AbstractContextSource;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.security.core.AuthenticationException;

/**
 * LDAP用户名密码认证校验
 *
 */
public class LdapAuthenticationProvider extends AbstractCustomAuthenticationProvider<LdapAuthenticationToken> implements InitializingBean {
    private final static Logger logger = LoggerFactory.getLogger(LdapAuthenticationProvider.class);

    /**
     * Injected by setLdapProperties; every part of the filter, the connection and the account-type
     * choice is read from here.
     */
    private LdapProperties ldapProperties;

    /**
     * Stays null unless afterPropertiesSet found the settings enabled; authenticateByLdap uses it
     * directly.
     */
    private LdapTemplate ldapTemplate;

    @Override
    protected GeneralUserDetails retrieveUser(LdapAuthenticationToken authentication) throws AuthenticationException {
        // A false result only comes from an empty password, because bind errors are rethrown
        // inside authenticateByLdap; the configured failure message is used unless it is blank.
        boolean authenticated = authenticateByLdap(authentication);
        if (!authenticated) {
            throw new AuthorizationException(CharSequenceUtil.blankToDefault(ldapProperties.getAuthenticatedFailMsg(), "LDAP认证失败"));
        }

        // The same principal string is read as an id, username, mobile number or email, depending
        // on the configured account type, and no other type is accepted.
        switch (ldapProperties.getLoginAccountType()) {
            case ID:
                return userDetailManager.loadUserById((String) authentication.getPrincipal());
            case USERNAME:
                return userDetailManager.loadUserByUsername((String) authentication.getPrincipal());
            case MOBILE:
                return userDetailManager.loadUserByMobile((String) authentication.getPrincipal());
            case EMAIL:
                return userDetailManager.loadUserByEmail((String) authentication.getPrincipal());
            default:
                throw new AuthorizationException("认证失败，暂不支持的账号类型");
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // When the settings are missing or disabled, no template is built, so this provider must
        // not receive LDAP tokens in that state.
        if (ldapProperties == null || !ldapProperties.isEnabled()) {
            return;
        }
        logger.info("LDAP is enabled, the server is：{}", Arrays.toString(ldapProperties.getUrls()));
        initLdapTemplate();
    }

    @Autowired
    public void setLdapProperties(LdapProperties ldapProperties) {
        this.ldapProperties = ldapProperties;
    }

    /**
     * 此类可以处理的认证信息类型
     */
    @Override
    public Class<LdapAuthenticationToken> getAuthenticationTokenType() {
        return LdapAuthenticationToken.class;
    }

    /**
     * 认证信息的Jackson混入类型
     */
    @Override
    public Class<?> getMixinAuthenticationTokenType() {
        return MixinLdapAuthenticationToken.class;
    }

    /**
     * 使用ldapTemplate根据token构建查询条件并进行认证
     *
     * @param authentication 用户输入的认证信息
     * @return 认证是否通过
     */
    private boolean authenticateByLdap(LdapAuthenticationToken authentication) {
        // A blank account is rejected before any filter is built, so the login attribute clause
        // always has a value.
        if (CharSequenceUtil.isBlank((String) authentication.getPrincipal())) {
            throw new AuthorizationException("账号为空");
        }
        // 属性，两部分参数来源的聚合：1、配置文件中的属性；2、AuthenticationToken中的属性
        Map<String, Object> attributes = new HashMap<>(8);
        // 配置文件中的属性
        if (CollUtil.isNotEmpty(ldapProperties.getLoginAttributes())) {
            // Configured attributes go in first, so they win over the token's values for the same
            // key.
            attributes.putAll(ldapProperties.getLoginAttributes());
        }
        // AuthenticationToken中的属性
        if (CollUtil.isNotEmpty(authentication.getAttributes())) {
            // putIfAbsent keeps earlier values; with objectClass=person configured and
            // objectClass=user in the token, the filter uses person.
            authentication.getAttributes().forEach(attributes::putIfAbsent);
        }

        // 添加属性查询过滤器
        AndFilter filter = new AndFilter().and(
                new EqualsFilter(ldapProperties.getLoginAttributeName(), (String) authentication.getPrincipal())
        );
        // With login attribute uid, principal alice and extra attributes {objectClass: person,
        // dept: 7}, the encoded filter is (&(uid=alice)(objectClass=person)(dept=7)); clause order
        // follows the HashMap's iteration order.
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            // Integer values use the numeric EqualsFilter constructor, and every other value is
            // turned into its string form.
            filter.and(entry.getValue() instanceof Integer
                    ? new EqualsFilter(entry.getKey(), (Integer) entry.getValue())
                    : new EqualsFilter(entry.getKey(), entry.getValue().toString()));
        }

        // An empty password returns false here without contacting the server, which retrieveUser
        // then reports as a failed login.
        if (CharSequenceUtil.isEmpty((String) authentication.getCredentials())) {
            return false;
        }
        try {
            // The template searches under the configured base with the encoded filter and then
            // binds as the entry it found with this password.
            return ldapTemplate.authenticate(ldapProperties.getBase(), filter.encode(), (String) authentication.getCredentials());
        } catch (Exception e) {
            // Connection and search errors become an AuthorizationException that carries the
            // original message and cause.
            throw new AuthorizationException("LDAP认证失败," + e.getMessage(), e);
        }
    }

    /**
     * 初始化ldap模版
     *
     * @see LdapTemplate
     * @see LdapContextSource
     * @see LdapProperties.Template
     */
    private void initLdapTemplate() {
        //1、创建上下文资源
        LdapContextSource contextSource = buildLdapContextSource();
        //2、设置模板属性
        LdapProperties.Template template = ldapProperties.getTemplate();
        //映射器，仅在值非空时赋值
        PropertyMapper propertyMapper = PropertyMapper.get()
                .alwaysApplyingWhenNonNull();

        // Each ignore flag is copied only when non-null, so a null flag leaves the template's own
        // default in place.
        ldapTemplate = new LdapTemplate(contextSource);
        propertyMapper.from(template.isIgnorePartialResultException()).to(ldapTemplate::setIgnorePartialResultException);
        propertyMapper.from(template.isIgnoreNameNotFoundException()).to(ldapTemplate::setIgnoreNameNotFoundException);
        propertyMapper.from(template.isIgnoreSizeLimitExceededException()).to(ldapTemplate::setIgnoreSizeLimitExceededException);
    }

    /**
     * 创建上下文资源
     *
     * @see LdapContextSource
     * @see LdapProperties
     */
    private LdapContextSource buildLdapContextSource() {
        // Fails at startup with this message when no LDAP URL is configured.
        Assert.notEmpty(ldapProperties.getUrls(), "LDAP url未配置");
        LdapContextSource source = new LdapContextSource();

        //映射器，仅在值非空时赋值
        PropertyMapper propertyMapper = PropertyMapper.get()
                .alwaysApplyingWhenNonNull();

        // As with the later settings, the bind DN is set only when configured, so null values
        // leave the context source defaults.
        propertyMapper.from(ldapProperties.getUsername()).to(((AbstractContextSource) source)::setUserDn);
        propertyMapper.from(ldapProperties.getPassword()).to(((AbstractContextSource) source)::setPassword);
        propertyMapper.from(ldapProperties.getAnonymousReadOnly()).to(((AbstractContextSource) source)::setAnonymousReadOnly);
        propertyMapper.from(ldapProperties.getBase()).to(((AbstractContextSource) source)::setBase);
        propertyMapper.from(ldapProperties.getUrls()).to(((AbstractContextSource) source)::setUrls);
        // The environment map is wrapped as read-only before it is handed to the context source.
        propertyMapper.from(ldapProperties.getBaseEnvironment()).to(baseEnvironment -> {
            //赋值的同时加入了不可修改特性
            source.setBaseEnvironmentProperties(Collections.unmodifiableMap(baseEnvironment));
        });
        // Must run after every setter, because it finishes the context source setup from the
        // values set above.
        source.afterPropertiesSet();
        return source;
    }

}
