/*
 * Pushes users from a UserSourceProvider to an auth server in batches, and is meant to run on its
 * own thread. run waits until ClientTokenHolder reports a token, checking up to three times a
 * minute apart, then hands off to startSync. startSync keeps pulling a batch, upserting it through
 * UserTransferHelper and passing the returned map to the provider's successCallback. It stops when
 * the provider returns an empty list or an upsert fails.
 */
package com.dradanex.boot.auth.cas.task;

import com.dradanex.boot.auth.cas.UserSourceProvider;
import com.dradanex.boot.auth.cas.model.AuthUserDTO;
import com.dradanex.boot.auth.cas.provider.UserTransferHelper;
import com.dradanex.boot.auth.model.Result;
import com.dradanex.boot.auth.util.AuthCompatibilityUtil;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * 自动同步用户数据至CAS Server
 */
public class AutoSyncUserTask implements Runnable{

	private static final Logger LOG = LoggerFactory.getLogger(AutoSyncUserTask.class);

	/**
	 * 同步条数限制
	 */
	private static final int MAX_SIZE = 100;

	private final UserSourceProvider userSourceProvider;

	private final UserTransferHelper transferHelper;

	private int syncSize = 50;

	/**
	 * 异常时全部回滚
	 */
	private boolean rollbackAllOnException ;

	public AutoSyncUserTask(String authServer, UserSourceProvider userSourceProvider) {
		this.userSourceProvider = userSourceProvider;
		this.transferHelper = UserTransferHelper.getInstance(authServer);
	}

	@Override
	public void run() {
		if(userSourceProvider == null) {
			return;
		}
		if(syncSize < 1) {
			return;
		}
		// With the default syncSize of 50 this gives 50, and any value above MAX_SIZE is cut to
		// 100.
		int size = Math.min(syncSize, MAX_SIZE);
		int times = 0;
		// If no token appears after three one-minute waits, run returns without syncing anything.
		while (times < 3) {
			// 等待客户端token就绪后再同步，最多等待3次
			if(!ClientTokenHolder.hasToken()) {
				LOG.info("OAuth2客户端未初始化成功：{}", times + 1);
				try {
					TimeUnit.MINUTES.sleep(1);
					times++;
					continue;
				} catch (InterruptedException e) {
					// An interrupt during the wait becomes an unchecked exception, which ends the
					// task.
					throw new RuntimeException(e);
				}
			}
			startSync(size);
			break;
		}
	}

	/**
	 * 开始同步
	 * @param size 批次大小
	 */
	private void startSync(int size) {
		List<AuthUserDTO> users = queryUserList(size);
		while (!CollectionUtils.isEmpty(users)) {
			Result<HashMap<String, Long>> result = transferHelper.upsertUserBatch(rollbackAllOnException, users);
			if (!result.getSuccess()) {
				LOG.error("CAS同步用户账号失败：{}", result.getMsg());
				break;
			}
			if(CollectionUtils.isEmpty(result.getData())) {
				LOG.error("CAS同步用户账号无成功的账号：{}", result.getMsg());
				break;
			}
			// The next batch is queried only after this callback, so the provider can leave out
			// users it has just been told were synced.
			userSourceProvider.successCallback(result.getData());
			users = queryUserList(size);
		}

	}

	public void setSyncSize(int syncSize) {
		// There is no lower bound here; a value of zero or less passes, and run then returns at
		// once.
		Assert.isTrue(syncSize <= MAX_SIZE, "最大值为" + MAX_SIZE);
		this.syncSize = syncSize;
	}

	public void setRollbackAllOnException(boolean rollbackAllOnException) {
		this.rollbackAllOnException = rollbackAllOnException;
	}

	private List<AuthUserDTO> queryUserList(int size) {
		// Providers that also implement the cloudt SDK interface are queried through queryUser,
		// and AuthCompatibilityUtil converts the result.
		if(userSourceProvider instanceof com.dradanex.cloudt.authorization.sdk.cas.UserSourceProvider) {
			List<com.dradanex.cloudt.authorization.sdk.cas.model.AuthUserDTO> users = ((com.dradanex.cloudt.authorization.sdk.cas.UserSourceProvider)userSourceProvider).queryUser(size);
			return AuthCompatibilityUtil.convert(users);
		}
		return userSourceProvider.queryUserList(size);
	}

}
