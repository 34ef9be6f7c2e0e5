/*
 * Keeps the old package name working by extending the base repository class in
 * com.dradanex.boot.jpa.common, adding only its own logger, and is marked for removal.
 */
package com.dradanex.cloudt.core.common;

import com.querydsl.core.types.dsl.EntityPathBase;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * base repo proc
 *
 *
 * @deprecated 请使用 {@link com.dradanex.boot.jpa.common.BaseRepoProc}
 */
@Deprecated(forRemoval = true, since = "3.2.0")
public abstract class BaseRepoProc<T extends Serializable> extends com.dradanex.boot.jpa.common.BaseRepoProc<T> {

    /**
     * log
     */
    private static final Logger log = LogManager.getLogger(BaseRepoProc.class);

    /*------------------------------------------------------------------------------
     ** Constructor
     ------------------------------------------------------------------------------*/

    /**
     * 构造函数
     *
     * @param qModel Q对象
     */
    protected BaseRepoProc(@NotNull EntityPathBase<T> qModel) {
        // Passes the Querydsl entity path unchanged to the base constructor. @NotNull only
        // documents the requirement unless constructor validation is active.
        super(qModel);
    }
}
