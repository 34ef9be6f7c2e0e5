/*
 * Returns the first annotation of the given type found on a class, repeatable ones included, or
 * null.
 */
package com.dradanex.boot.spi.support;

import java.lang.annotation.Annotation;

class SpiUtil {

    private SpiUtil() {
    }

    public static <S extends Annotation> S obtainAnnotationSingle(Class<?> clazz, Class<S> annotation) {
        S[] anno = clazz.getAnnotationsByType(annotation);
        return anno.length > 0 ? anno[0] : null;
    }
}
