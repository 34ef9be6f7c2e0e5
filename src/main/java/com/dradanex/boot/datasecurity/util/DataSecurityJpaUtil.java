/*
 * Keeps a deprecated static entry point that ignores its path metadata and returns null on every
 * call.
 */
package com.dradanex.boot.datasecurity.util;

import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.Predicate;

public class DataSecurityJpaUtil {

    @Deprecated(since = "3.3.0")
    public static Predicate dataAuthJpaPredicate(PathMetadata metadata) {
        return null;
    }
}
