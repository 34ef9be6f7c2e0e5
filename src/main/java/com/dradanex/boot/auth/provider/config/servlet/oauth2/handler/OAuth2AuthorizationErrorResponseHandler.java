/*
 * Turns authentication failures from the OAuth2 authorization flow into HTTP error responses. The
 * Spring Security failure hook onAuthenticationFailure logs the exception and the request's
 * parameters and headers, then hands off to one of three private writers. The first builds an
 * ApiResult from the OAuth2Error of an authorization-code request exception. The second redirects
 * to the client's redirect_uri carrying error, error_description, error_uri and state. The third
 * returns those same fields as a JSON body. The request logging, the redirect test, the redirect
 * strategy and writeResponse are inherited from AbstractOAuth2ServerHandler, and a static map
 * supplies a short Chinese prefix for each standard OAuth2 error code.
 */
package com.dradanex.boot.auth.provider.config.servlet.oauth2.handler;

import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.context.util.HttpServletUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationException;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 授权处理错误响应 sendErrorResponse
 *
 * <ul>
 * <li>{@link OAuth2AuthorizationEndpointFilter#sendErrorResponse(HttpServletRequest, HttpServletResponse, OAuth2AuthenticationException)}</li>
 * <li>{@link AuthenticationProvider#authenticate(Authentication)}</li>
 * <li>{@link OAuth2ParameterNames#REDIRECT_URI}，请求时请回带此参数</li>
 * <li>应传递 <code>REDIRECT_URI</code>，回带至浏览器</li>
 * </ul>
 *
 */

/*
属性意义：
error: 在错误应答中,必须包括,在当前规范中定义了以下错误码值
invalid_request:请求无效。所请求的grant type不支持、请求包含多个凭证/或做个认证信息、请求重复了同一个参数
invalid_client: 客户端身份认证无效
invalid_grant: 授权码/更新令牌无效
unauthorized_client: 经过身份认证的客户端没有授权使用这种方法获取授权码或者接入令牌。
unsupported_grant_type:授权者不支持所请求的grant type
invalid_scope: 客户端所请求的scope无效。
error_description:在错误应答中,该字段需要包括,用于后期问题排除
error_uri：在错误应答中,该字段需要包括,该Uri指向某个静态页面,用于提供该错误的后期帮助。
*/
public class OAuth2AuthorizationErrorResponseHandler extends AbstractOAuth2ServerHandler implements AuthenticationFailureHandler {
    private static final Logger log = LogManager.getLogger(OAuth2AuthorizationErrorResponseHandler.class);
    /**
     * Filled once in the static block and only read afterwards, so concurrent requests share it
     * without writes. Keys are OAuth2ErrorCodes constants, looked up with error.getErrorCode().
     */
    private static final Map<String, String> ERROR_DESCRIPTION = new HashMap<>();

    static {
        ERROR_DESCRIPTION.put(OAuth2ErrorCodes.INVALID_REQUEST, "请求方式或请求参数错误");
        ERROR_DESCRIPTION.put(OAuth2ErrorCodes.UNAUTHORIZED_CLIENT, "未认证的客户端");
        ERROR_DESCRIPTION.put(OAuth2ErrorCodes.ACCESS_DENIED, "无权访问");
        ERROR_DESCRIPTION.put(OAuth2ErrorCodes.UNSUPPORTED_RESPONSE_TYPE, "不支持的response_type");
        ERROR_DESCRIPTION.put(OAuth2ErrorCodes.INVALID_SCOPE, "无效的scope");

        ERROR_DESCRIPTION.put(OAuth2ErrorCodes.INSUFFICIENT_SCOPE, "授权不足");
        ERROR_DESCRIPTION.put(OAuth2ErrorCodes.INVALID_TOKEN, "token无效");
        ERROR_DESCRIPTION.put(OAuth2ErrorCodes.SERVER_ERROR, "服务端错误");
        ERROR_DESCRIPTION.put(OAuth2ErrorCodes.TEMPORARILY_UNAVAILABLE, "暂时不可用");
        ERROR_DESCRIPTION.put(OAuth2ErrorCodes.INVALID_CLIENT, "客户端无效");
        ERROR_DESCRIPTION.put(OAuth2ErrorCodes.INVALID_GRANT, "授权无效");
        ERROR_DESCRIPTION.put(OAuth2ErrorCodes.UNSUPPORTED_GRANT_TYPE, "不支持的grant_type");
        ERROR_DESCRIPTION.put(OAuth2ErrorCodes.UNSUPPORTED_TOKEN_TYPE, "不支持的token_type");
        ERROR_DESCRIPTION.put(OAuth2ErrorCodes.INVALID_REDIRECT_URI, "无效的redirect_uri");
    }

    /**
     * {@link OAuth2AuthorizationEndpointFilter#unsuccessfulAuthentication(HttpServletRequest, HttpServletResponse, AuthenticationException)}
     */
    @Override
    public void onAuthenticationFailure(HttpServletRequest request,
                                        HttpServletResponse response,
                                        AuthenticationException exception) throws IOException, ServletException {

        // 记录日志
        log.info("OAuth2认证异常：", exception);
        // Parameters and headers are logged before any response is written, so the log keeps the
        // failing input even if a writer below throws.
        super.printParameters(request);
        super.printHeaders(request);

        // Authorization-code request exceptions are answered here and the method returns, so the
        // branches below receive every other AuthenticationException type.
        if (exception instanceof OAuth2AuthorizationCodeRequestAuthenticationException) {
            sendErrorResponseForAuthorizationCodeRequest(request, response, (OAuth2AuthorizationCodeRequestAuthenticationException) exception);
            return;
        }

        // The inherited supportRedirect test on the request chooses the redirect writer; otherwise
        // the JSON writer answers.
        if (super.supportRedirect(request)) {
            sendErrorResponse(request, response, exception);
        } else {
            sendErrorResponseByJson(request, response, exception);
        }
    }

    private void sendErrorResponseForAuthorizationCodeRequest(HttpServletRequest request,
                                                              HttpServletResponse response,
                                                              OAuth2AuthorizationCodeRequestAuthenticationException exception) throws IOException {

        // Without an OAuth2Error there is no code to map, so the exception message is sent as-is
        // with status 400.
        OAuth2Error error = exception.getError();
        if (error == null) {
            this.writeResponse(response, ApiResult.fail(ApiCode.BAD_REQUEST, "认证失败：" + exception.getMessage()), HttpStatus.BAD_REQUEST);
            return;
        }

        // 重点处理特殊的错误码
        String exceptionDescription = error.getDescription();
        // For invalid_request, a description with exactly one colon keeps only its second part.
        // For example, "Parameter: scope" splits into "Parameter" and " scope", giving "请求参数有误：
        // scope". A description with no colon, or with two or more, falls through to the general
        // message below.
        if (OAuth2ErrorCodes.INVALID_REQUEST.equals(error.getErrorCode())) {
            String[] descArray = exceptionDescription.split(":");
            if (descArray.length == 2) {
                this.writeResponse(response, ApiResult.fail(ApiCode.BAD_REQUEST, "请求参数有误：" + descArray[1]), HttpStatus.BAD_REQUEST);
                return;
            }
        }

        // The mapped prefix and the raw description are joined with a colon. For example,
        // invalid_scope with description "x" gives "无效的scope:x". A code absent from the map puts
        // the text null before the colon.
        this.writeResponse(response, ApiResult.fail(ApiCode.BAD_REQUEST, ERROR_DESCRIPTION.get(error.getErrorCode()) + ":" + exceptionDescription), HttpStatus.BAD_REQUEST);
    }

    private void sendErrorResponse(HttpServletRequest request,
                                   HttpServletResponse response,
                                   AuthenticationException exception) throws IOException {

        // Other exception types carry no redirect URI or state to send back, so they are answered
        // by the JSON writer instead.
        if (!(exception instanceof OAuth2AuthorizationCodeRequestAuthenticationException)) {
            sendErrorResponseByJson(request, response, exception);
            return;
        }
        OAuth2AuthorizationCodeRequestAuthenticationException authorizationCodeRequestAuthenticationException = (OAuth2AuthorizationCodeRequestAuthenticationException) exception;
        OAuth2Error error = authorizationCodeRequestAuthenticationException.getError();
        OAuth2AuthorizationCodeRequestAuthenticationToken authorizationCodeRequestAuthentication = authorizationCodeRequestAuthenticationException.getAuthorizationCodeRequestAuthentication();
        // Redirects only when the request token exists and has a non-blank redirect URI. Otherwise
        // there is no callback to send the error to, and the OAuth2Error is written directly.
        if (authorizationCodeRequestAuthentication != null && org.springframework.util.StringUtils.hasText(authorizationCodeRequestAuthentication.getRedirectUri())) {
            //重定向
            UriComponentsBuilder uriBuilder = UriComponentsBuilder
                    .fromUriString(authorizationCodeRequestAuthentication.getRedirectUri())
                    .queryParam(OAuth2ParameterNames.ERROR, error.getErrorCode());
            // Each optional parameter is added only when it has text, so the callback never
            // receives empty error_description, error_uri or state values.
            if (org.springframework.util.StringUtils.hasText(error.getDescription())) {
                uriBuilder.queryParam(OAuth2ParameterNames.ERROR_DESCRIPTION, error.getDescription());
            }
            if (org.springframework.util.StringUtils.hasText(error.getUri())) {
                uriBuilder.queryParam(OAuth2ParameterNames.ERROR_URI, error.getUri());
            }
            // Echoing state lets the client match this error to the authorization request it
            // started.
            if (org.springframework.util.StringUtils.hasText(authorizationCodeRequestAuthentication.getState())) {
                uriBuilder.queryParam(OAuth2ParameterNames.STATE, authorizationCodeRequestAuthentication.getState());
            }

            // 重定向到客户端回调地址
            super.redirectStrategy.sendRedirect(request, response, uriBuilder.toUriString());
        } else {
            // The bare OAuth2Error object is written here, not an ApiResult wrapper, so this body
            // has a different shape from the other responses.
            HttpServletUtil.writeJsonIgnoreException(response, error);
        }
    }

    private void sendErrorResponseByJson(HttpServletRequest request,
                                         HttpServletResponse response,
                                         AuthenticationException exception) throws IOException {
        // Any exception other than an authorization-code request exception gets the same fixed
        // message with status 400.
        if (!(exception instanceof OAuth2AuthorizationCodeRequestAuthenticationException)) {
            writeResponse(response, ApiResult.fail("请求方式或参数有误"), HttpStatus.BAD_REQUEST);
            return;
        }
        OAuth2AuthorizationCodeRequestAuthenticationException authorizationCodeRequestAuthenticationException = (OAuth2AuthorizationCodeRequestAuthenticationException) exception;
        OAuth2Error error = authorizationCodeRequestAuthenticationException.getError();
        OAuth2AuthorizationCodeRequestAuthenticationToken authorizationCodeRequestAuthentication = authorizationCodeRequestAuthenticationException.getAuthorizationCodeRequestAuthentication();
        // Without the request token no state can be echoed, so the answer matches the non-OAuth2
        // case.
        if (authorizationCodeRequestAuthentication == null) {
            writeResponse(response, ApiResult.fail("请求方式或参数有误"), HttpStatus.BAD_REQUEST);
            return;
        }

        // The map mirrors the query parameters of the redirect branch, so a JSON client receives
        // the same keys a redirected client would.
        Map<String, Object> result = new HashMap<>();

        //返回json数据
        result.put(OAuth2ParameterNames.ERROR, error.getErrorCode());
        if (org.springframework.util.StringUtils.hasText(error.getDescription())) {
            result.put(OAuth2ParameterNames.ERROR_DESCRIPTION, error.getDescription());
        }
        if (org.springframework.util.StringUtils.hasText(error.getUri())) {
            result.put(OAuth2ParameterNames.ERROR_URI, error.getUri());
        }
        if (org.springframework.util.StringUtils.hasText(authorizationCodeRequestAuthentication.getState())) {
            result.put(OAuth2ParameterNames.STATE, authorizationCodeRequestAuthentication.getState());
        }

        // Unlike the other writers, which use 400, this one answers 401 and passes
        // ApiCode.UNAUTHORIZED with the map to ApiResult.fail.
        writeResponse(response, ApiResult.fail(ApiCode.UNAUTHORIZED, result), HttpStatus.UNAUTHORIZED);
    }
}
