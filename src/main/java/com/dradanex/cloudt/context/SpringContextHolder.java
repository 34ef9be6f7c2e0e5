/*
 * Deprecated alias of the boot SpringContextHolder in the old package; its private constructor
 * blocks creating or extending it.
 */
package com.dradanex.cloudt.context;

/**
 * Spring上下文Holder，请使用：{@link com.dradanex.boot.SpringContextHolder}替代
 */
@Deprecated(forRemoval = true)
public class SpringContextHolder extends com.dradanex.boot.SpringContextHolder {

    private SpringContextHolder() {}

}
