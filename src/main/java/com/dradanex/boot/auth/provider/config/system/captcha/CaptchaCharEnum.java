package com.dradanex.boot.auth.provider.config.system.captcha;

public enum CaptchaCharEnum {
    /** 默认 */
    DEFAULT,
    /** 数字 */
    NUMBER,
    /** 字符 */
    CHAR,
    /** 大字符 */
    CHAR_UPPER,
    /** 小字符 */
    CHAR_LOWER,
    /** 数字字符混合 大写*/
    NUMBER_CHAR_UPPER
    ;
}
