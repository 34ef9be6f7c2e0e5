package com.dradanex.boot.auth.provider.provider;

import cn.hutool.captcha.CaptchaUtil;
import cn.hutool.captcha.LineCaptcha;

import com.dradanex.boot.auth.client.tool.RedisHelper;
import com.dradanex.boot.auth.provider.config.system.Constants;
import com.dradanex.boot.auth.provider.resp.CaptchaRespVO;
import com.dradanex.boot.common.param.SysSendVerifyCodeVO;
import com.dradanex.boot.core.support.verifycode.common.VerifyCodeManager;
import com.dradanex.cloudt.common.base.ApiResult;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.util.StringUtils;

/**
 * 默认的登录支撑：图形验证码保存在Redis中，消息验证码经{@link VerifyCodeManager}发送
 */
public class DefaultLoginSupportProvider implements LoginSupportProvider {

    /**
     * 登录验证码的业务类型
     */
    public static final String BIZ_TYPE_LOGIN = "cloudt_auth_login";

    private static final String KEY_CAPTCHA = Constants.CACHE_KEY_PREFIX + "captcha:";
    private static final Duration CAPTCHA_TTL = Duration.ofMinutes(5);

    private final RedisHelper redisHelper;
    private final VerifyCodeManager verifyCodeManager;

    public DefaultLoginSupportProvider(RedisHelper redisHelper, VerifyCodeManager verifyCodeManager) {
        this.redisHelper = redisHelper;
        this.verifyCodeManager = verifyCodeManager;
    }

    @Override
    public ApiResult<CaptchaRespVO> generateCaptcha() {
        LineCaptcha captcha = CaptchaUtil.createLineCaptcha(120, 40, 4, 20);
        String id = UUID.randomUUID().toString().replace("-", "");
        String text = captcha.getCode();
        redisHelper.execute(redisUtils -> redisUtils.set(KEY_CAPTCHA + id, text, CAPTCHA_TTL.toSeconds(), TimeUnit.SECONDS));

        CaptchaRespVO respVO = new CaptchaRespVO();
        respVO.setId(id);
        respVO.setImage(captcha.getImageBase64Data());
        return ApiResult.ok(respVO);
    }

    @Override
    public ApiResult<String> sendVerifyCode(SysSendVerifyCodeVO verifyCodeVO) {
        String failMsg = verifyCodeManager.send(BIZ_TYPE_LOGIN, verifyCodeVO.getReceiverType(), verifyCodeVO.getReceiver());
        return failMsg == null ? ApiResult.ok("验证码已发送") : ApiResult.fail(failMsg);
    }

    @Override
    public ApiResult<Boolean> verifyCaptcha(String key, String text) {
        if (!StringUtils.hasText(key) || !StringUtils.hasText(text)) {
            return ApiResult.fail("请输入验证码");
        }
        String expected = redisHelper.execute(redisUtils -> {
            String value = (String) redisUtils.get(KEY_CAPTCHA + key);
            redisUtils.del(KEY_CAPTCHA + key);
            return value;
        });
        return ApiResult.ok(expected != null && expected.equalsIgnoreCase(text.trim()));
    }
}
