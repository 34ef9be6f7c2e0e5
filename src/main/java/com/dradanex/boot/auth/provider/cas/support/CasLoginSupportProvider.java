/*
 * Turns an outside login into a token issued by this system, and reports the login settings a
 * client needs to start that login. getSetting reports whether the CAS client is on and, if so,
 * its authorize, server and logout URLs. code2Token exchanges an authorization code for a token,
 * reads the user info and maps it to an InternalAuthenticationToken. token2Token reads user claims
 * from a JWT it is given or finds on the request, and maps them the same way. Both exchange paths
 * end in grantToken, which asks InternalAuthenticationGranter for the final token. The
 * ObjectMapper and JwtDecoder are required setter injections; the three resolver and customizer
 * collaborators are optional and stay null when absent.
 */
package com.dradanex.boot.auth.provider.cas.support;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.dradanex.boot.auth.cas.model.AuthUserDTO;
import com.dradanex.boot.auth.cas.model.AuthorizeDTO;
import com.dradanex.boot.auth.cas.model.OAuth2UserInfoDTO;
import com.dradanex.boot.auth.cas.provider.OAuth2ClientTemplate;
import com.dradanex.boot.auth.cas.provider.UserTransferHelper;
import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.client.config.security.resolver.BearerTokenResolver;
import com.dradanex.boot.auth.client.config.security.resolver.impl.DefaultBearerTokenResolver;
import com.dradanex.boot.auth.common.AuthAccountType;
import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.config.CloudtOAuth2ClientProperties;
import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.cas.AuthorizeSettingCustomizer;
import com.dradanex.boot.auth.provider.cas.CasUserResolver;
import com.dradanex.boot.auth.provider.cas.OidcUserResolver;
import com.dradanex.boot.auth.provider.cas.model.AuthorizeSettingVO;
import com.dradanex.boot.auth.provider.cas.model.OidcUser;
import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;
import com.dradanex.boot.auth.util.AuthCompatibilityUtil;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.util.JSONUtil;
import com.dradanex.boot.util.JwtUtil;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.util.Assert;
import org.springframework.util.MultiValueMap;

/**
 * 统一身份认证登录支持：提供授权配置，并将授权码或外部token换取为本系统token。
 *
 * @see AuthorizeSettingCustomizer
 */
public class CasLoginSupportProvider {

    private static final Logger log = LogManager.getLogger(CasLoginSupportProvider.class);

    private final AuthorizationProperties authorizationProperties;

    private final AuthorizationSdkProperties sdkProperties;

    /**
     * OAuth2 client used to build the authorize URLs, exchange a code, fetch user info and detect
     * which configured client a request belongs to.
     */
    private final OAuth2ClientTemplate oAuth2ClientTemplate;

    /**
     * Issues the final token; every successful exchange ends in a call to it through grantToken.
     */
    private final InternalAuthenticationGranter internalAuthenticationGranter;

    /**
     * Looks up users on the auth server by id for token2Token when a CasUserResolver is present.
     */
    private final UserTransferHelper userTransferHelper;

    /**
     * Converts the user info DTO into an OidcUser in code2Token.
     */
    private ObjectMapper objectMapper;

    /**
     * Decodes the JWTs handed to token2Token, both for the user claims and for the client id
     * claim.
     */
    private JwtDecoder jwtDecoder;

    /**
     * When present, this resolver maps the user instead of the configured account-type matching in
     * code2Token.
     */
    private OidcUserResolver oidcUserResolver;

    /**
     * Chooses the token2Token path: when absent the yst_un claim is used as a username; when
     * present the yst_ui claim is looked up remotely and then mapped to a local user id.
     */
    private CasUserResolver casUserResolver;

    /**
     * Hook applied to the settings after the default values are filled in.
     */
    private AuthorizeSettingCustomizer authorizeSettingCustomizer;

    /**
     * Supplies the token from the request when token2Token is called without one.
     */
    private final BearerTokenResolver tokenResolver = new DefaultBearerTokenResolver();

    public CasLoginSupportProvider(AuthorizationProperties authorizationProperties,
                                   AuthorizationSdkProperties sdkProperties,
                                   OAuth2ClientTemplate oAuth2ClientTemplate,
                                   InternalAuthenticationGranter internalAuthenticationGranter) {
        this.authorizationProperties = authorizationProperties;
        this.sdkProperties = sdkProperties;
        this.oAuth2ClientTemplate = oAuth2ClientTemplate;
        this.internalAuthenticationGranter = internalAuthenticationGranter;
        // The helper is built once, here, from sdkProperties.getAuthServer(), so a null
        // sdkProperties throws a NullPointerException at construction.
        this.userTransferHelper = UserTransferHelper.getInstance(sdkProperties.getAuthServer());
    }

    public ApiResult<AuthorizeSettingVO> getSetting(HttpServletRequest request, HttpServletResponse response) {
        // A missing enabled flag counts as disabled, so the result then carries enabled=false and
        // no URLs.
        boolean enabled = ObjectUtil.defaultIfNull(sdkProperties.getCasClient().getEnabled(), false);
        AuthorizeSettingVO settingVO = new AuthorizeSettingVO();
        settingVO.setEnabled(enabled);
        if (enabled) {
            AuthorizeDTO authorizeDTO = oAuth2ClientTemplate.generateAuthorizeInfo(request, response);
            settingVO.setAuthorizeUrl(authorizeDTO.getAuthorizeUrl());
            settingVO.setAuthServer(authorizeDTO.getAuthServer());
            settingVO.setLogoutUrl(authorizeDTO.getLogoutUrl());
        }
        // The customizer runs whether or not the client is enabled, so it sees the filled URLs and
        // can overwrite any of them.
        if (authorizeSettingCustomizer != null) {
            authorizeSettingCustomizer.customize(settingVO);
        }
        return ApiResult.ok(settingVO);
    }

    public ApiResult<OAuthToken> code2Token(HttpServletRequest request, HttpServletResponse response, @NotBlank String code) {
        if (oAuth2ClientTemplate == null) {
            return ApiResult.fail("未启用统一身份认证");
        }
        OAuthToken tokenResult = null;
        try {
            // An OAuth2AuthenticationException from the exchange becomes an UNAUTHORIZED
            // AuthorizationException with a retry message; other exceptions propagate unchanged.
            tokenResult = oAuth2ClientTemplate.code2Token(request, response, code);
        } catch (OAuth2AuthenticationException e) {
            throw new AuthorizationException(ApiCode.UNAUTHORIZED, "认证超时，请重试", e);
        }
        // A null exchange result gives a failed ApiResult rather than an exception, as does a null
        // user info below.
        if (tokenResult == null) {
            return ApiResult.fail("认证失败，请稍后再试");
        }
        InternalAuthenticationGranter.InternalAuthenticationToken authenticationToken = null;
        // 读取用户信息
        OAuth2UserInfoDTO userResult = oAuth2ClientTemplate.getUserInfo(request, tokenResult.getTokenType(), tokenResult.getAccessToken());
        if (userResult == null) {
            return ApiResult.fail("认证失败，未获取到用户信息，请稍后再试");
        }
        // The detected client configuration supplies both the account-type order used by
        // buildDefaultAuthorizationToken and the request attributes set below.
        CloudtOAuth2ClientProperties oauth2ClientProperties = oAuth2ClientTemplate.detectOAuth2Client(request);
        if (oidcUserResolver != null) {
            OidcUser oidcUser = null;
            try {
                // convertValue throws IllegalArgumentException when the user info cannot be mapped
                // onto OidcUser; the cause is logged and the caller only gets a generic
                // BusinessException.
                oidcUser = objectMapper.convertValue(userResult, OidcUser.class);
            } catch (IllegalArgumentException e) {
                log.error("账号信息转换异常：", e);
                throw new BusinessException("认证失败，请稍后再试");
            }
            authenticationToken = oidcUserResolver.resolve(oidcUser);
        } else {
            authenticationToken = buildDefaultAuthorizationToken(oauth2ClientProperties, userResult);
        }
        // These attributes are set before grantToken, so anything that reads this request during
        // authentication can see the client id and its properties.
        request.setAttribute("cloudtClientId", oauth2ClientProperties.getClientId());
        request.setAttribute("cloudtClientProp", oauth2ClientProperties);
        return grantToken(request, response, authenticationToken);
    }

    /**
     * An explicit non-blank token takes precedence; a blank or null one falls back to the bearer
     * token resolver, and if that is blank too the call fails.
     */
    public ApiResult<OAuthToken> token2Token(HttpServletRequest request, HttpServletResponse response, String token) {
        if (CharSequenceUtil.isBlank(token)) {
            token = tokenResolver.resolve(request);
        }
        if (CharSequenceUtil.isBlank(token)) {
            return ApiResult.fail("认证失败，未发现有效token");
        }
        InternalAuthenticationGranter.InternalAuthenticationToken authenticationToken = null;
        if (casUserResolver == null) {
            String username = obtainUsername(token);
            authenticationToken = new InternalAuthenticationGranter.InternalAuthenticationToken(InternalAuthenticationGranter.IdType.USERNAME, username);
        } else {
            // The remote lookup and the resolver can each come back null, and each case returns
            // its own failure message instead of granting.
            Long casUserId = obtainUserId(token);
            AuthUserDTO userInfo = queryUserById(casUserId);
            if (userInfo == null) {
                return ApiResult.fail("认证失败，用户账号不存在");
            }
            Long userId = resolveUserId(userInfo);
            if (userId == null) {
                return ApiResult.fail("认证失败，请确认用户账号存在");
            }
            authenticationToken = new InternalAuthenticationGranter.InternalAuthenticationToken(InternalAuthenticationGranter.IdType.USER_ID, userId.toString());
        }
        // Both branches above have already decoded this same token through convertJwt, which turns
        // a JwtException into an AuthorizationException; this second decode only reads the yst_cli
        // claim and is not wrapped.
        Jwt jwt = jwtDecoder.decode(token);
        String clientId = jwt.getClaimAsString("yst_cli");
        // Unlike code2Token, only the client id attribute is set here, and it is null when the
        // yst_cli claim is absent.
        request.setAttribute("cloudtClientId", clientId);
        return grantToken(request, response, authenticationToken);
    }

    /**
     * Walks the client's account types in their configured order and returns a token for the first
     * one whose user-info field is present. For example, [MOBILE, USER_NAME] with a blank mobile
     * and username "alice" skips MOBILE and returns a USERNAME token for "alice". A null or empty
     * list, or no matching field, falls through to the username default.
     */
    private InternalAuthenticationGranter.InternalAuthenticationToken buildDefaultAuthorizationToken(CloudtOAuth2ClientProperties clientProperties , OAuth2UserInfoDTO userInfoDTO) {
        log.info("userInfo：{}", JSONUtil.toJsonStringIgnoreNull(userInfoDTO));
        log.info("accountType：{}, {}", clientProperties.getClientId(), JSONUtil.toJsonStringIgnoreNull(clientProperties.getAuthAccountType()));
        if (CollUtil.isNotEmpty(clientProperties.getAuthAccountType())) {
            for (AuthAccountType authAccountType : clientProperties.getAuthAccountType()) {
                InternalAuthenticationGranter.InternalAuthenticationToken authentication;
                switch (authAccountType) {
                    case USER_ID:
                        authentication = (userInfoDTO.getCasUserId() == null) ? null :
                                new InternalAuthenticationGranter.InternalAuthenticationToken(InternalAuthenticationGranter.IdType.USER_ID, userInfoDTO.getCasUserId().toString());
                        break;
                    case USER_NAME:
                        authentication = StrUtil.isBlank(userInfoDTO.getUsername()) ? null :
                                new InternalAuthenticationGranter.InternalAuthenticationToken(InternalAuthenticationGranter.IdType.USERNAME, userInfoDTO.getUsername());
                        break;
                    case MOBILE:
                        authentication = StrUtil.isBlank(userInfoDTO.getMobile()) ? null :
                                new InternalAuthenticationGranter.InternalAuthenticationToken(InternalAuthenticationGranter.IdType.MOBILE, userInfoDTO.getMobile());
                        break;
                    case EMAIL:
                        authentication = StrUtil.isBlank(userInfoDTO.getEmail()) ? null :
                                new InternalAuthenticationGranter.InternalAuthenticationToken(InternalAuthenticationGranter.IdType.EMAIL, userInfoDTO.getEmail());
                        break;
                    // Account types without a case here yield null, so the loop moves on to the
                    // next configured type.
                    default:
                        authentication = null;
                }
                if (authentication != null) {
                    log.info("认证对象：{}", authentication);
                    return authentication;
                }
            }
        }
        // The default is built even when the username is blank or null; no check is made here.
        log.info("默认认证对象：username");
        return new InternalAuthenticationGranter.InternalAuthenticationToken(InternalAuthenticationGranter.IdType.USERNAME, userInfoDTO.getUsername());
    }

    private String obtainClientId(HttpServletRequest request){
        MultiValueMap<String, String> parameterMap = HttpServletUtil.getParameters(request);
        if (parameterMap.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : parameterMap.entrySet()) {
            String paramName = entry.getKey();
            if ("client_id".equalsIgnoreCase(paramName)) {
                return entry.getValue().get(0);
            }
            if ("clientId".equalsIgnoreCase(paramName)) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    private Map<String, Object> decodeToken(OAuthToken token) {
        try {
            return JwtUtil.decode(CharSequenceUtil.blankToDefault(token.getIdToken(), token.getAccessToken()));
        } catch (Exception e) {
            log.info("token解析异常", e);
            return Collections.emptyMap();
        }
    }

    /**
     * A resolver that is also the CasUserResolver type from the authorization api package gets the
     * DTO converted by AuthCompatibilityUtil and is called through resolve; any other resolver is
     * called through execute with the DTO as is.
     */
    private Long resolveUserId(AuthUserDTO userDTO) {
        if (casUserResolver instanceof com.dradanex.cloudt.authorization.api.provider.cas.CasUserResolver) {
            com.dradanex.cloudt.authorization.sdk.cas.model.AuthUserDTO user = AuthCompatibilityUtil.convert(userDTO);
            return ((com.dradanex.cloudt.authorization.api.provider.cas.CasUserResolver) casUserResolver).resolve(user);
        }
        return casUserResolver.execute(userDTO);
    }

    /**
     * Only an AuthenticationException is turned into a failed ApiResult, with its message
     * appended; other exceptions from the granter propagate.
     */
    private ApiResult<OAuthToken> grantToken(HttpServletRequest request, HttpServletResponse response, InternalAuthenticationGranter.InternalAuthenticationToken authenticationToken) {
        OAuthToken token = null;
        try {
            token = internalAuthenticationGranter.authenticate(request, response, authenticationToken);
        } catch (AuthenticationException e) {
            return ApiResult.fail("认证异常，" + e.getMessage());
        }
        return ApiResult.ok(token);
    }

    private AuthUserDTO queryUserByUsername(@NotBlank String username) {
        Assert.hasText(username, "用户账号为空");
        return userTransferHelper.getUserByUsername(username).getData();
    }

    /**
     * Assert.notNull throws IllegalArgumentException for a null id; otherwise the data of the
     * remote result is returned, which token2Token checks for null.
     */
    private AuthUserDTO queryUserById(@NotNull Long id) {
        Assert.notNull(id, "用户ID为空");
        return userTransferHelper.getUser(id).getData();
    }

    private String obtainUsername(String token) {
        Jwt jwt = convertJwt(token);
        return jwt.getClaimAsString("yst_un");
    }

    /**
     * Long.parseLong throws NumberFormatException when the yst_ui claim is missing or not numeric.
     */
    private Long obtainUserId(String token) {
        Jwt jwt = convertJwt(token);
        return Long.parseLong(jwt.getClaimAsString("yst_ui"));
    }

    /**
     * Any JwtException from the decoder is reported as an unsupported token, so callers only see
     * an AuthorizationException.
     */
    private Jwt convertJwt(String accessToken) {
        try {
            return jwtDecoder.decode(accessToken);
        } catch (JwtException e) {
            throw new AuthorizationException("认证异常，token不支持");
        }
    }

    /**
     * Required: code2Token uses this mapper whenever an OidcUserResolver is present.
     */
    @Autowired
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Optional: with no such bean this field stays null and code2Token uses the account-type
     * matching.
     */
    @Autowired(required = false)
    public void setOidcUserResolver(OidcUserResolver oidcUserResolver) {
        this.oidcUserResolver = oidcUserResolver;
    }

    /**
     * Optional: with no such bean this field stays null and token2Token reads the username claim.
     */
    @Autowired(required = false)
    public void setCasUserResolver(CasUserResolver casUserResolver) {
        this.casUserResolver = casUserResolver;
    }

    /**
     * Required: token2Token decodes every token through this decoder.
     */
    @Autowired
    public void setJwtDecoder(JwtDecoder jwtDecoder) {
        this.jwtDecoder = jwtDecoder;
    }

    /**
     * Optional: with no such bean getSetting returns the default values unchanged.
     */
    @Autowired(required = false)
    public void setAuthorizeSettingCustomizer(AuthorizeSettingCustomizer authorizeSettingCustomizer) {
        this.authorizeSettingCustomizer = authorizeSettingCustomizer;
    }
}
