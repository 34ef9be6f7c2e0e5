/*
 * Holds one process-wide client OAuth token in static state: it can be set directly, fetched
 * lazily from a package-set supplier when getToken finds none, or replaced by refresh. hasToken
 * only checks the cached value and never calls the supplier.
 */
package com.dradanex.boot.auth.cas.task;

import com.dradanex.boot.auth.model.OAuthToken;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端授权Token容器
 */
public class ClientTokenHolder {

	private static final Logger LOG = LoggerFactory.getLogger(ClientTokenHolder.class);

	private volatile static OAuthToken token;

	private static Supplier<OAuthToken> tokenSupplier;

	private ClientTokenHolder() {
	}

	public static void setToken(OAuthToken token) {
		ClientTokenHolder.token = token;
	}

	public static OAuthToken getToken() {
		if (token == null && tokenSupplier != null) {
			token = tokenSupplier.get();
		}
		return token;
	}

	public static boolean hasToken() {
		return token != null;
	}

	/**
	 * 刷新token
	 */
	public static void refresh() {
		// Without a supplier the cached token is left unchanged and only the failure is logged.
		if (tokenSupplier != null) {
			token = tokenSupplier.get();
			LOG.info("client token刷新成功");
		} else {
			LOG.info("client token刷新失败");
		}
	}

	static void setTokenSupplier(Supplier<OAuthToken> tokenSupplier) {
		ClientTokenHolder.tokenSupplier = tokenSupplier;
	}
}
