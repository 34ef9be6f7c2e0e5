package com.dradanex.boot.auth.provider.sso2.support.impl;

import com.dradanex.boot.auth.provider.sso2.common.TicketProvider;

/**
 * 单点登录支持的基类
 */
public abstract class BaseSsoSupportProvider {

    private final TicketProvider ticketProvider;

    protected BaseSsoSupportProvider(TicketProvider ticketProvider) {
        this.ticketProvider = ticketProvider;
    }

    protected TicketProvider getTicketProvider() {
        return ticketProvider;
    }
}
