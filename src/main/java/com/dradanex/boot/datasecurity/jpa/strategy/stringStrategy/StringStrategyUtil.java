/*
 * Declares a public class with no members or behaviour.
 */
package com.dradanex.boot.datasecurity.jpa.strategy.stringStrategy;

public class StringStrategyUtil {
}
