/*
 * Authenticates requests from configured unified SSO clients. The "ac" request parameter selects
 * an enabled client, and the client's ssoType selects a converter by its supportType. A property
 * object of the converter's propertyType is built from the client config, and the converter turns
 * the request into an internal token for the granter. afterPropertiesSet checks this setup at
 * startup: enabled clients need a non-blank, unique authCode and an ssoType, and every converter
 * must declare a supportType and a propertyType that is a subtype of SsoConvertProperty.
 * authenticate sets 401 first and switches to 200 only after a successful grant.
 */
package com.dradanex.boot.auth.provider.sso2.support.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.config.properties.Sso2Properties;
import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;
import com.dradanex.boot.auth.provider.sso2.common.SsoAuthenticationConvert;
import com.dradanex.boot.auth.provider.sso2.common.SsoConvertProperty;
import com.dradanex.boot.auth.provider.sso2.support.SsoUnifyClientSupportProvider;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.util.ClassUtil;
import com.dradanex.boot.util.JSONUtil;
import com.dradanex.cloudt.common.base.ApiResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;

public class SsoUnifyClientSupportProviderImpl implements SsoUnifyClientSupportProvider, InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(SsoUnifyClientSupportProviderImpl.class);
    /**
     * Request parameter whose value is matched against each enabled client's authCode.
     */
    private static final String PARAM_AUTH_TYPE = "ac";

    private final Sso2Properties sso2Properties;
    private final InternalAuthenticationGranter internalAuthenticationGranter;
    private final List<SsoAuthenticationConvert> authenticationConverts;

    public SsoUnifyClientSupportProviderImpl(Sso2Properties sso2Properties,
                                             InternalAuthenticationGranter internalAuthenticationGranter,
                                             List<SsoAuthenticationConvert> authenticationConverts) {
        this.sso2Properties = sso2Properties;
        this.internalAuthenticationGranter = internalAuthenticationGranter;
        this.authenticationConverts = authenticationConverts;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Without unify-client config the method returns here, so the converter checks below are
        // skipped as well.
        if (sso2Properties.getUnifyClient() == null)
            return;

        if (CollUtil.isNotEmpty(sso2Properties.getUnifyClient().getClients())) {
            Set<String> existsAuthCodes = new HashSet<>();
            for (Sso2Properties.UnifyClientProperty client : sso2Properties.getUnifyClient().getClients()) {
                // Disabled clients are not checked, so only enabled clients must have unique
                // codes; two enabled clients with code "a" fail on the second one.
                if (!client.isEnabled())
                    continue;
                Assert.notBlank(client.getAuthCode(), "授权编码为空");
                Assert.isFalse(existsAuthCodes.contains(client.getAuthCode()), "授权编码存在重复：" + client.getAuthCode());
                existsAuthCodes.add(client.getAuthCode());

                Assert.notNull(client.getSsoType(), "存在配置单点登录类型ssoType为空");
            }
        }
        if (CollUtil.isNotEmpty(authenticationConverts)) {
            for (SsoAuthenticationConvert authenticationConvert : authenticationConverts) {
                if (authenticationConvert.supportType() == null)
                    throw new IllegalStateException(ClassUtil.getTargetClass(authenticationConvert).getName() + "的supportType为空");
                if (authenticationConvert.propertyType() == null)
                    throw new IllegalStateException(ClassUtil.getTargetClass(authenticationConvert).getName() + "的propertyType为空");
                // convertProperty casts a new instance of propertyType to SsoConvertProperty, so
                // other types are rejected at startup.
                if (!SsoConvertProperty.class.isAssignableFrom(authenticationConvert.propertyType()))
                    throw new IllegalStateException(ClassUtil.getTargetClass(authenticationConvert).getName() + "的propertyType类型错误");
            }
        }
    }

    @Override
    public ApiResult<OAuthToken> authenticate(HttpServletRequest request, HttpServletResponse response) {
        // Every fail result below goes out with this 401 status; only the successful path resets
        // it to 200.
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        // 请求参数
        Sso2Properties.UnifyClientProperty clientProperty = obtainProperty(request);
        if (clientProperty == null) {
            return ApiResult.fail("不支持的认证方式");
        }
        // 获取认证转换器
        SsoAuthenticationConvert authenticationConvert = matchConvert(request, clientProperty);
        if (authenticationConvert == null) {
            return ApiResult.fail("不支持的认证类型");
        }
        // May throw BusinessException if the property object cannot be built, or whatever validate
        // throws.
        SsoConvertProperty convertProperty = convertProperty(clientProperty, authenticationConvert.propertyType());

        // 转换令牌
        InternalAuthenticationGranter.InternalAuthenticationToken authenticationToken
                = authenticationConvert.convert(request, response, convertProperty);
        if (authenticationToken == null) {
            return ApiResult.fail("转换认证令牌失败");
        }
        // 客户端ID
        if (CharSequenceUtil.isNotBlank(clientProperty.getClientId())) {
            // Set before the granter runs, so later code handling the same request can read the
            // client id.
            request.setAttribute("cloudtClientId", clientProperty.getClientId());
        }

        // 认证
        OAuthToken token = null;
        // Only AuthenticationException becomes a fail result; any other exception propagates with
        // the status still 401.
        try {
            token = internalAuthenticationGranter.authenticate(request, response, authenticationToken);
        } catch (AuthenticationException e) {
            return ApiResult.fail("认证异常，" + e.getMessage());
        }
        response.setStatus(HttpStatus.OK.value());
        return ApiResult.ok(token);
    }

    private SsoConvertProperty convertProperty(Sso2Properties.UnifyClientProperty clientProperty, Class<?> clazz) {
        SsoConvertProperty convertProperty = null;
        try {
            // With no configured properties, the property type needs a no-argument constructor;
            // otherwise the properties are converted into that type through JSON.
            if (CollUtil.isEmpty(clientProperty.getProperties())) {
                convertProperty = (SsoConvertProperty) clazz.getDeclaredConstructor().newInstance();
            } else {
                convertProperty = (SsoConvertProperty) JSONUtil.convertObj(clientProperty.getProperties(), clazz, true);
            }
        } catch (Exception e) {
            // Reflection or conversion failures are wrapped so the caller gets a generic message
            // and the cause is kept.
            throw new BusinessException("认证异常，请联系管理员", e);
        }
        // The common client fields are written after construction, overriding any same-named
        // values from the properties.
        convertProperty.setParamName(clientProperty.getParamName());
        convertProperty.setParamIn(clientProperty.getParamIn());
        convertProperty.setIdType(clientProperty.getIdType());
        convertProperty.setClientId(clientProperty.getClientId());
        // validate runs last, so it sees both the converted properties and the common fields.
        convertProperty.validate();
        return convertProperty;
    }

    private Sso2Properties.UnifyClientProperty obtainProperty(HttpServletRequest request) {
        String authTypeCode = request.getParameter(PARAM_AUTH_TYPE);
        // A missing or blank ac throws instead of returning a fail result like the other lookup
        // failures.
        if (CharSequenceUtil.isBlank(authTypeCode))
            throw new BusinessException("缺少必要的参数：ac");
        if (sso2Properties.getUnifyClient() == null || CollUtil.isEmpty(sso2Properties.getUnifyClient().getClients()))
            return null;
        for (Sso2Properties.UnifyClientProperty client : sso2Properties.getUnifyClient().getClients()) {
            // The first enabled client whose code matches wins; the startup check keeps codes
            // unique among enabled clients.
            if (client.isEnabled() && authTypeCode.equals(client.getAuthCode()))
                return client;
        }
        return null;
    }

    private SsoAuthenticationConvert matchConvert(HttpServletRequest request, Sso2Properties.UnifyClientProperty property) {
        if (CollUtil.isEmpty(authenticationConverts)
                || property == null)
            return null;
        for (SsoAuthenticationConvert authenticationConvert : authenticationConverts) {
            // Converters are tried in list order, and the first whose supportType is the same
            // value (==) as the client's ssoType is used.
            if (authenticationConvert.supportType() != null
                    && authenticationConvert.supportType() == property.getSsoType())
                return authenticationConvert;
        }
        return null;
    }
}
