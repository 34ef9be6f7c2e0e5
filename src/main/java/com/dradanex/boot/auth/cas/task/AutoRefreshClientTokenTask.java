/*
 * Fetches a client token through OAuth2ClientTemplate and stores it in ClientTokenHolder, retrying
 * with growing waits whenever a fetch returns null. The constructor also gives ClientTokenHolder a
 * supplier that fetches and stores a token on demand, so scheduled runs and on-demand fetches
 * write the same holder.
 */
package com.dradanex.boot.auth.cas.task;

import com.dradanex.boot.auth.cas.provider.OAuth2ClientTemplate;
import com.dradanex.boot.auth.model.OAuthToken;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClientToken自动刷新任务
 *
 */
public class AutoRefreshClientTokenTask implements Runnable {

    /**
     * logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(AutoRefreshClientTokenTask.class);

    /**
     * 最大重试次数
     */
    private static final int MAX_RETRY_TIMES = 5;

    /**
     * oAuthClient
     */
    private final OAuth2ClientTemplate oAuth2ClientTemplate;

    public AutoRefreshClientTokenTask(OAuth2ClientTemplate oAuth2ClientTemplate) {
        this.oAuth2ClientTemplate = oAuth2ClientTemplate;

        // 设置token获取函数
        ClientTokenHolder.setTokenSupplier(() -> {
            OAuthToken tokenResult = oAuth2ClientTemplate.clientToken();
            // A null result leaves the previously stored token untouched and is passed back to the
            // caller.
            if (tokenResult != null) {
                ClientTokenHolder.setToken(tokenResult);
            }
            return tokenResult;
        });
    }

    @Override
    public void run() {
        boolean result = execute();
        if (result) {
            return;
        }
        // After a failed first attempt, up to five retries wait 1, 2, 3, 4, then 5 minutes, at
        // most 15 minutes in all; an interrupt only cuts that wait short.
        for (int retryTimes = 0; retryTimes < MAX_RETRY_TIMES; retryTimes++) {
            try {
                TimeUnit.MINUTES.sleep(retryTimes + 1);
            } catch (InterruptedException ignore) {
            }

            // The count logged is zero-based, so the first retry logs 0.
            LOG.debug("第{}次尝试重新获取客户端token", retryTimes);
            result = execute();
            if (result) {
                break;
            }
        }
    }

    /**
     * Returns true only when a non-null token was stored.
     */
    private boolean execute() {
        OAuthToken tokenResult = oAuth2ClientTemplate.clientToken();
        if (tokenResult != null) {
            ClientTokenHolder.setToken(tokenResult);
            LOG.debug("客户端token刷新成功");
            return true;
        } else {
            // tokenResult is always null on this branch.
            LOG.error("CAS客户端token获取失败：{}", tokenResult);
            return false;
        }
    }
}
