package com.dradanex.boot.auth.provider.config.system.captcha;

public enum CaptchaCodeEnum {

    /** arithmetic */
    arithmetic,
    /** chinese */
    chinese,
    /** chinese gif */
    chinese_gif,
    /** gif */
    gif,
    /** spec */
    spec,
    /** line */
    line,
    /** circle */
    circle,
    /** shear */
    shear
    ;
}
