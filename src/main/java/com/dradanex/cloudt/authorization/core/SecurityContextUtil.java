package com.dradanex.cloudt.authorization.core;

/**
 * 旧版本的Spring Security工具类，使用{@link com.dradanex.boot.auth.util.SecurityContextUtil}
 */
@Deprecated
public class SecurityContextUtil extends com.dradanex.boot.auth.util.SecurityContextUtil {

    protected SecurityContextUtil() {
    }
}
