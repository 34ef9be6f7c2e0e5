/*
 * Extends the callback wrapper contract with a constant NONE for isolated operations.
 */
package com.dradanex.boot.wrapper;

/**
 * 隔离操作
 */
public interface Isolatable extends BaseCallbackWrapper{
    
    String NONE = "ISOLATABLE_NONE";
}
