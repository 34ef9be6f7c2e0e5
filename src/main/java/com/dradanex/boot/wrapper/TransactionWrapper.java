/*
 * Transaction callback wrapper contract, adding a tenant constant and a default transaction name
 * that implementations may override.
 */
package com.dradanex.boot.wrapper;

/**
 * 事务包装
 */
public interface TransactionWrapper extends BaseCallbackWrapper {

    /**
     * 切换为租户事务
     */
    String TENANT = "tenantTransactionWrapper";

    default String transactionName() {
        return "cloudt_default";
    }
}
