/*
 * Turns a JWT carried in a request parameter into an internal authentication token for single
 * sign-on. convert reads the raw value with getParam and then picks one parsing path from the
 * property flags: decryption when encrypt is set, signature checking when signed is set, and
 * unsigned parsing otherwise. After parsing it rejects expired tokens and reads a username, either
 * from a top-level claim or from a nested object addressed by a dotted path and resolved by
 * getValueByPath. Parsing and claim-reading errors are mostly wrapped in BusinessException, while
 * a blank parameter raises IllegalArgumentException.
 */
package com.dradanex.boot.auth.provider.sso2.support.convert;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;
import com.dradanex.boot.auth.provider.sso2.common.SsoConvertProperty;
import com.dradanex.boot.auth.provider.sso2.common.SsoTypeEnum;
import com.dradanex.boot.auth.provider.sso2.support.convert.properties.JwtSsoConvertProperty;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.util.JSONUtil;
import com.dradanex.boot.util.RsaUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.AESDecrypter;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.PasswordBasedDecrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JWT方式单点登录
 * 1、单次传递
 * 2、不需要分别将传递属性及内容分开
 *
 */
public class JwtSsoAuthenticationConvert extends BasePlainSsoAuthenticationConvert {

    private static final Logger logger = LoggerFactory.getLogger(JwtSsoAuthenticationConvert.class);

    @Override
    public SsoTypeEnum supportType() {
        return SsoTypeEnum.JWT;
    }

    @Override
    public <T extends SsoConvertProperty> Class<T> propertyType() {
        // The cast is unchecked, so the class handed back is always JwtSsoConvertProperty,
        // whatever T the caller asks for.
        return (Class<T>) JwtSsoConvertProperty.class;
    }

    @Override
    @Nullable
    public <T extends SsoConvertProperty> InternalAuthenticationGranter.InternalAuthenticationToken convert(HttpServletRequest request, HttpServletResponse response, T properties) {
        // Relies on the caller passing an instance of the class returned by propertyType; any
        // other subtype fails here with ClassCastException.
        JwtSsoConvertProperty props = (JwtSsoConvertProperty) properties;
        String value = getParam(request, props.getParamName(), props.getParamIn());
        if (CharSequenceUtil.isBlank(value)) {
            throw new IllegalArgumentException("参数为空:" + props.getParamName());
        }

        JWT jwt = null;

        // When both encrypt and signed are set, only the decryption branch runs.
        if (props.isEncrypt()) {
            // 解密jwt
            jwt = parseEncryptedJwt(value, props);
        } else if (props.isSigned()) {
            // 验证签名
            jwt = parseSignedJwt(value, props);
        } else {
            // 明文
            jwt = parsePlainJwt(value);
        }

        // 校验过期时间
        Date expirationTime;
        try {
            // The expiry check runs for all three parsing paths; for signed tokens parseSignedJwt
            // has already made the same check once.
            expirationTime = jwt.getJWTClaimsSet().getExpirationTime();
        } catch (ParseException e) {
            throw new BusinessException("解析令牌异常", e);
        }
        // A token without an exp claim never expires here. The comparison uses the server clock
        // with no leeway, so an exp one second in the past is rejected.
        if (expirationTime != null && expirationTime.before(new Date())) {
            throw new BusinessException("令牌已过期");
        }

        String username = null;
        // Catches Exception broadly, so claim type errors and JSON failures from the nested lookup
        // all become the same BusinessException.
        try {
            // 获取username
            username = obtainUsernameFromJwt(jwt, props);
        } catch (Exception e) {
            throw new BusinessException("解析令牌异常", e);
        }

        if (CharSequenceUtil.isBlank(username)) {
            throw new BusinessException("授权账户为空");
        }
        // The id type from the properties travels with the username, so the granter knows which
        // account attribute the value identifies.
        return new InternalAuthenticationGranter.InternalAuthenticationToken(props.getIdType(), username);
    }

    /**
     * 从Payload中获取user
     *
     * @param jwt        包含信息的Jwt
     * @param properties 配置项
     * @return String
     */
    @SuppressWarnings("unchecked")
    private String obtainUsernameFromJwt(JWT jwt, JwtSsoConvertProperty properties) throws Exception {
        if (jwt == null) {
            return null;
        }
        // 判断是否有内嵌对象
        if (CharSequenceUtil.isBlank(properties.getPayloadUserNamePath())) {
            // With no path configured, the username is the top-level claim named by
            // payloadUserName; a non-string claim makes getStringClaim throw ParseException.
            return jwt.getJWTClaimsSet().getStringClaim(properties.getPayloadUserName());
        }

        String payloadUserNamePath = properties.getPayloadUserNamePath();


        int dotIndex = payloadUserNamePath.indexOf(".");
        // A path with no dot, or with a dot in first position, is read whole as one top-level
        // claim; for example ".name" gives dotIndex 0 and looks up the claim ".name".
        if (dotIndex <= 0) {
            return jwt.getJWTClaimsSet().getStringClaim(payloadUserNamePath);
        }
        // For "user.name" dotIndex is 4, so the claim "user" is fetched and "name" is resolved
        // inside it.
        String payloadName = payloadUserNamePath.substring(0, dotIndex);
        String path = payloadUserNamePath.substring(dotIndex + 1);

        Object payloadClaim = jwt.getJWTClaimsSet().getClaim(payloadName);
        // The nested claim may arrive as a JSON object (a Map) or as a string holding JSON; only
        // the string form is parsed with JSONUtil.
        Map<String, Object> userInfo = payloadClaim instanceof Map ? (Map<String, Object>) payloadClaim
                : JSONUtil.json2Obj(jwt.getJWTClaimsSet().getStringClaim(payloadName),
                new TypeReference<Map<String, Object>>() {
                },
                true, () -> "解析用户信息响应内容异常");

        return getValueByPath(path, userInfo);
    }

    /**
     * 返回无签名的Jwt
     *
     * @param jwtValue jwt
     * @return PlainJWT
     */
    private PlainJWT parsePlainJwt(String jwtValue) {
        PlainJWT jwt = null;
        try {
            // Nimbus accepts only tokens whose header algorithm is none here, so a signed token
            // sent with both flags off fails to parse.
            jwt = PlainJWT.parse(jwtValue);
            return jwt;
        } catch (Exception e) {
            throw new BusinessException("解析令牌异常", e);
        }
    }


    /**
     * jwt签名校验
     *
     * @param jwtValue   Jwt
     * @param properties 配置项
     * @return SignedJWT
     */
    private SignedJWT parseSignedJwt(String jwtValue, JwtSsoConvertProperty properties) {
        // These assertions run before the try block, so their IllegalArgumentException reaches the
        // caller unwrapped.
        Assert.notNull(properties.getSignType(), "签名类型为空");
        Assert.notBlank(properties.getSignKey(), "签名密钥为空");
        SignedJWT jwt = null;
        try {
            jwt = SignedJWT.parse(jwtValue);
            // 根据签名类型创建验签器
            JWSVerifier verifier = null;
            switch (properties.getSignType()) {
                case HMAC:
                    // The HMAC key is the UTF-8 bytes of signKey, tagged with the token's own
                    // header algorithm; MACVerifier needs at least 256 bits, that is 32 bytes, of
                    // key.
                    OctetSequenceKey jwk = new OctetSequenceKey.Builder(properties.getSignKey().getBytes(StandardCharsets.UTF_8))
                            .algorithm(jwt.getHeader().getAlgorithm()).build();
                    verifier = new MACVerifier(jwk);
                    break;

                case RSA:
                    // Only the exact value "X.509" selects the X.509 conversion; any other value,
                    // null included, is treated as PKCS#1.
                    PublicKey publicKey = "X.509".equals(properties.getRsaFormat())
                            ? RsaUtil.convert2PublicKey(properties.getSignKey())
                            : RsaUtil.convert2PublicKeyForPkcs1(properties.getSignKey());
                    verifier = new RSASSAVerifier((RSAPublicKey) publicKey);
                    break;

                case ECDSA:
                    // For ECDSA, signKey must be a JWK in JSON form, because ECKey.parse reads JWK
                    // JSON.
                    ECKey ecKey = ECKey.parse(properties.getSignKey());
                    verifier = new ECDSAVerifier(ecKey);
                    break;

                // NONE leaves the verifier null, and the null check on the next statement then
                // counts the token as verified.
                case NONE:
                    break;
                default:
                    throw new IllegalArgumentException("不支持的签名方式:" + properties.getSignType());
            }

            // 签名验证
            boolean verified = verifier == null || jwt.verify(verifier);
            // 无效
            if (!verified) {
                throw new BusinessException("令牌签名验证失败");
            }

            // 校验过期时间
            Date dateExpired = jwt.getJWTClaimsSet().getExpirationTime();
            if (dateExpired != null && dateExpired.before(new Date())) {
                throw new BusinessException("令牌已过期");
            }

            return jwt;
        } catch (Exception e) {
            // BusinessException passes through unchanged so the signature and expiry messages
            // survive; everything else is wrapped with a generic message.
            if (e instanceof BusinessException) throw (BusinessException) e;
            throw new BusinessException("解析令牌异常", e);
        }
    }

    /**
     * 解密jwt字符串
     *
     * @param jwtValue   jwt原始字符串
     * @param properties 配置项
     * @return EncryptedJWT
     */
    private EncryptedJWT parseEncryptedJwt(String jwtValue, JwtSsoConvertProperty properties) {
        Assert.notNull(properties.getEncryptType(), "加密方式为空");
        Assert.notBlank(properties.getEncryptKey(), "密钥为空");
        String encryptKey = properties.getEncryptKey();

        EncryptedJWT jwt = null;
        try {
            jwt = EncryptedJWT.parse(jwtValue);
            switch (properties.getEncryptType()) {
                case RSA:
                    // The RSA branch reads encryptKey as a private key; the payload only becomes
                    // readable after decrypt succeeds.
                    jwt.decrypt(new RSADecrypter(RsaUtil.convert2PrivateKey(encryptKey)));
                    break;
                case AES:
                    // The UTF-8 bytes of encryptKey serve directly as the AES key, so they must be
                    // 16, 24 or 32 bytes long.
                    jwt.decrypt(new AESDecrypter(encryptKey.getBytes(StandardCharsets.UTF_8)));
                    break;
                case PASSWORD:
                    // PASSWORD treats encryptKey as a passphrase from which the decrypter derives
                    // the key.
                    jwt.decrypt(new PasswordBasedDecrypter(encryptKey));
                    break;
                default:
                    throw new IllegalArgumentException("不支持的加密方式:" + properties.getEncryptType());
            }

            return jwt;
        } catch (Exception e) {
            throw new BusinessException("解析令牌异常", e);
        }
    }
}
