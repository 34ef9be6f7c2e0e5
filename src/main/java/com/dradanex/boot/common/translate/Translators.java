/*
 * Holds the codes of the built-in translators as shared interface string constants.
 */
package com.dradanex.boot.common.translate;

/**
 * 基础翻译器集合
 */
public interface Translators {

    String UDC = "UDC";
    String USER = "USER";
    String ORG = "ORG";
    String AREA = "AREA";

}
