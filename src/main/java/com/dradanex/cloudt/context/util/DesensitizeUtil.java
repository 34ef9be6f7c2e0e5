/*
 * Masks personal data for display by replacing middle characters with asterisks through Hutool
 * CharSequenceUtil.hide, which stars indexes from start up to end exclusive. Null or blank input
 * is returned unchanged, and values too short for a method's keep-front-and-back rule fall back to
 * username masking.
 */
package com.dradanex.cloudt.context.util;

import cn.hutool.core.text.CharSequenceUtil;

import org.springframework.util.StringUtils;

/**
 * 脱敏工具
 *
 */
public class DesensitizeUtil {

    private DesensitizeUtil() {

    }

    /**
     * 密码脱敏：显示完全隐藏
     */
    public static String password(String password) {
        if (!StringUtils.hasText(password)) {
            return password;
        }
        // Always six stars whatever the input length, so the length is not revealed.
        return "******";
    }

    /**
     * 手机号脱敏：保留前3位和最后4位
     */
    public static String mobile(String mobile) {
        if (!StringUtils.hasText(mobile) || mobile.length() < 8) {
            return username(mobile);
        }
        // Example: 12345678901 hides indexes 3 to 6, giving 123****8901.
        return CharSequenceUtil.hide(mobile, 3, mobile.length() - 4);
    }

    /**
     * 电话号码脱敏：保留前4位和最后2位
     */
    public static String phone(String phone) {
        if (!StringUtils.hasText(phone) || phone.length() < 7) {
            return username(phone);
        }
        return CharSequenceUtil.hide(phone, 4, phone.length() - 2);
    }

    /**
     * 邮箱脱敏：保留前3位（@前不超过3位时保留第1位）及@之后部分
     */
    public static String email(String email) {
        if (!StringUtils.hasText(email) || email.length() < 2) {
            return email;
        }
        int index = email.indexOf("@");
        // No @ (index -1) or an @ at position 0 or 1 leaves the address unchanged.
        if (index <= 1) {
            return email;
        } else {
            // The local part length equals index; above 3 it keeps three characters, so
            // abcdef@host becomes abc***@host, while ab@host becomes a*@host.
            int startIndex = email.substring(0, index).length() > 3 ? 3 : 1;
            return CharSequenceUtil.hide(email, startIndex, index);
        }
    }

    /**
     * 用户名脱敏：保留第一位和最后一位（两位时仅保留第一位）
     */
    public static String username(String name) {
        if (!StringUtils.hasText(name)) {
            return name;
        }
        int len = name.length();
        if (len == 1) {
            return name;
        }
        if (len == 2) {
            return name.charAt(0) + "*";
        }
        // Three or more characters keep only the first and last, so abcd becomes a**d.
        return CharSequenceUtil.hide(name, 1, len - 1);
    }

    public static String userId(Object userId) {
        if (userId == null) {
            // Any non-null id, whatever its type or value, is shown as three stars.
            return "";
        }
        return "***";
    }
    /**
     * 身份证脱敏：保留前3位和最后4位
     */
    public static String idCard(String idCard) {
        if (!StringUtils.hasText(idCard) || idCard.length() < 8) {
            return username(idCard);
        }
        return CharSequenceUtil.hide(idCard, 3, idCard.length() - 4);
    }

    /**
     * 银行卡号脱敏：保留前4位和最后4位
     */
    public static String bankCard(String bankCard) {
        // At least 9 characters are needed so one is still masked after keeping 4 at each end.
        if (!StringUtils.hasText(bankCard) || bankCard.length() < 9) {
            return username(bankCard);
        }
        return CharSequenceUtil.hide(bankCard, 4, bankCard.length() - 4);
    }
}
