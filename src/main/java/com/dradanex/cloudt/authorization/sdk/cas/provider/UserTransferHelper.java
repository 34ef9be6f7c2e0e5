/*
 * Gives the deprecated SDK package its user-management calls by forwarding each one to the newer
 * helper. Arguments and results are converted between the two packages' model types. Each method
 * takes the same path: convert any SDK input DTOs, call the proxy with the same parameters, then
 * pass the returned Result through AuthCompatibilityUtil.convert. When the payload holds user
 * DTOs, a payload converter is supplied as well. getInstance lazily creates one shared instance,
 * whose proxy comes from the newer helper's own getInstance for the first server address given.
 */
package com.dradanex.cloudt.authorization.sdk.cas.provider;

import com.dradanex.boot.auth.cas.model.AuthUserQueryDTO;
import com.dradanex.boot.auth.cas.model.pwd.AuthPwdUpdateDTO;
import com.dradanex.boot.auth.util.AuthCompatibilityUtil;
import com.dradanex.cloudt.authorization.sdk.cas.model.AuthUserDTO;
import com.dradanex.cloudt.authorization.sdk.model.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.validation.constraints.NotBlank;

/**
 * 用户操作相关方法
 *
 */
@Deprecated(since = "3.2.0", forRemoval = true)
public final class UserTransferHelper {

    /**
     * Set once, inside the synchronized block in getInstance, and never reset.
     */
    private static UserTransferHelper transferHelper = null;

    /**
     * The newer helper that every call is forwarded to; it is assigned once, in the constructor.
     */
    private com.dradanex.boot.auth.cas.provider.UserTransferHelper proxy;

    /**
     * Private, so instances can only be obtained through getInstance.
     */
    private UserTransferHelper(String authServer) {
        this.proxy = com.dradanex.boot.auth.cas.provider.UserTransferHelper.getInstance(authServer);
    }

    /**
     * 获取实例
     *
     * @param authServer 认证服务器地址
     * @return 工具实例
     */
    public static UserTransferHelper getInstance(@NotBlank String authServer) {
        // The outer test skips locking once the instance exists. The inner test stops two threads
        // that both saw null from each building an instance. The authServer passed on later calls
        // is ignored: after getInstance("a") and then getInstance("b"), both calls return the
        // helper bound to "a".
        if (transferHelper == null) {
            synchronized (UserTransferHelper.class) {
                if (transferHelper == null) {
                    transferHelper = new UserTransferHelper(authServer);
                }
            }
        }
        return transferHelper;
    }

    /**
     * 新增或更新用户
     *
     * @param userInfo 待新增的用户信息
     * @return 结果
     */
    public Result<Long> upsertUser(AuthUserDTO userInfo) {
        // The SDK DTO is converted to the newer model before the call, and the newer Result is
        // converted back to the SDK Result afterwards.
        com.dradanex.boot.auth.model.Result<Long> result = proxy.upsertUser(AuthCompatibilityUtil.convert(userInfo));
        return AuthCompatibilityUtil.convert(result);
    }

    /**
     * 批量新增
     *
     * @param rollBackAllOnException 是否完全回滚异常，true全部新增成功才commit，false，仅返回保存成功的数据
     * @param userInfoList           待新增的用户列表
     * @return key为新增或更新的用户用户名，value为用户id
     */
    public Result<HashMap<String, Long>> upsertUserBatch(boolean rollBackAllOnException, List<AuthUserDTO> userInfoList) {
        // The whole list is converted before the call. rollBackAllOnException is forwarded
        // unchanged, so the proxy decides between saving all or nothing and keeping the partial
        // successes.
        List<com.dradanex.boot.auth.cas.model.AuthUserDTO> userList = AuthCompatibilityUtil.convert(userInfoList);
        com.dradanex.boot.auth.model.Result<HashMap<String, Long>> result = proxy.upsertUserBatch(rollBackAllOnException, userList);
        return AuthCompatibilityUtil.convert(result);
    }

    /**
     * 变更用户启用/禁用状态
     *
     * @param userId 用户id
     * @param enable 启用/禁用
     * @return 影响记录条数
     */
    public Result<Long> updateEnabled(long userId, boolean enable) {
        // The payload is a Long, so only the Result wrapper is converted and no payload converter
        // is passed.
        com.dradanex.boot.auth.model.Result<Long> result = proxy.updateEnabled(userId, enable);
        return AuthCompatibilityUtil.convert(result);
    }

    /**
     * 修改用户密码
     *
     * @param userId   用户ID
     * @param password 密码
     * @return 影响记录条数
     */
    public Result<Long> updatePassword(long userId, String password) {
        // The password is forwarded exactly as given; it is not checked or encoded here.
        com.dradanex.boot.auth.model.Result<Long> result = proxy.updatePassword(userId, password);
        return AuthCompatibilityUtil.convert(result);
    }

    /**
     * 修改用户密码
     *
     * @param updateDTO 用户更新密码密文
     * @return 影响记录条数
     */
    public Result<Long> updatePwd(AuthPwdUpdateDTO updateDTO) {
        // Unlike updatePassword, this takes a DTO from the newer package directly, so no input
        // conversion is needed.
        com.dradanex.boot.auth.model.Result<Long> result = proxy.updatePwd(updateDTO);
        return AuthCompatibilityUtil.convert(result);
    }

    /**
     * 修改用户手机号
     *
     * @param userId 用户ID
     * @param mobile 手机号
     * @return 影响记录条数
     */
    public Result<Long> updateMobile(long userId, String mobile) {
        com.dradanex.boot.auth.model.Result<Long> result = proxy.updateMobile(userId, mobile);
        return AuthCompatibilityUtil.convert(result);
    }

    /**
     * 修改用户邮箱地址
     *
     * @param userId 用户ID
     * @param email  邮箱地址
     * @return 影响记录条数
     */
    public Result<Long> updateEmail(long userId, String email) {
        com.dradanex.boot.auth.model.Result<Long> result = proxy.updateEmail(userId, email);
        return AuthCompatibilityUtil.convert(result);
    }

    /**
     * 修改用户账户失效时间
     *
     * @param userId      用户ID
     * @param expiredTime 失效时间
     * @return 影响记录条数
     */
    public Result<Long> updateExpiredTime(long userId, String expiredTime) {
        // expiredTime is a String forwarded untouched; its format is not validated in this method.
        com.dradanex.boot.auth.model.Result<Long> result = proxy.updateExpiredTime(userId, expiredTime);
        return AuthCompatibilityUtil.convert(result);
    }

    /**
     * 修改用户口令修改间隔时间
     *
     * @param userId      用户ID
     * @param expiredTime 有效时长
     * @return 影响记录条数
     */
    public Result<Long> updatePwdExpiredTime(long userId, String expiredTime) {
        // The interval value is forwarded as a raw String, the same as in updateExpiredTime.
        com.dradanex.boot.auth.model.Result<Long> result = proxy.updatePwdExpiredTime(userId, expiredTime);
        return AuthCompatibilityUtil.convert(result);
    }

    /**
     * 删除用户
     *
     * @param userId 用户ID
     * @return 影响记录条数
     */
    public Result<Long> delete(long userId) {
        com.dradanex.boot.auth.model.Result<Long> result = proxy.delete(userId);
        return AuthCompatibilityUtil.convert(result);
    }

    /**
     * 按ID获取用户
     *
     * @param userId 用户ID
     * @return 用户信息
     */
    public Result<AuthUserDTO> getUser(long userId) {
        com.dradanex.boot.auth.model.Result<com.dradanex.boot.auth.cas.model.AuthUserDTO> result = proxy.getUser(userId);
        // The second argument turns the newer user payload into the SDK user type, while convert
        // itself re-types the Result wrapper.
        return AuthCompatibilityUtil.convert(result, AuthCompatibilityUtil::convert);
    }

    /**
     * 按用户名获取用户
     *
     * @param userName 用户名
     * @return 用户信息
     */
    public Result<AuthUserDTO> getUserByUsername(String userName) {
        com.dradanex.boot.auth.model.Result<com.dradanex.boot.auth.cas.model.AuthUserDTO> result = proxy.getUserByUsername(userName);
        return AuthCompatibilityUtil.convert(result, AuthCompatibilityUtil::convert);
    }

    /**
     * 按手机号码获取用户
     *
     * @param phoneNo 手机号码
     * @return 用户信息
     */
    public Result<AuthUserDTO> getUserByMobile(String phoneNo) {
        com.dradanex.boot.auth.model.Result<com.dradanex.boot.auth.cas.model.AuthUserDTO> result = proxy.getUserByMobile(phoneNo);
        return AuthCompatibilityUtil.convert(result, AuthCompatibilityUtil::convert);
    }

    /**
     * 按邮箱地址获取用户
     *
     * @param email 邮箱地址
     * @return 用户信息
     */
    public Result<AuthUserDTO> getUserByEmail(String email) {
        com.dradanex.boot.auth.model.Result<com.dradanex.boot.auth.cas.model.AuthUserDTO> result = proxy.getUserByEmail(email);
        return AuthCompatibilityUtil.convert(result, AuthCompatibilityUtil::convert);
    }

    /**
     * 按用户ID批量获取用户
     *
     * @param userIdList 用户ID列表
     * @return 用户列表
     */
    public Result<ArrayList<AuthUserDTO>> getUserList(List<Long> userIdList) {
        com.dradanex.boot.auth.model.Result<ArrayList<com.dradanex.boot.auth.cas.model.AuthUserDTO>> result = proxy.getUserList(userIdList);
        return AuthCompatibilityUtil.convert(result, AuthCompatibilityUtil::convert);
    }

    /**
     * 查询用户列表
     *
     * @param queryDTO 查询参数
     * @return 用户列表
     */
    public Result<ArrayList<AuthUserDTO>> queryUserList(AuthUserQueryDTO queryDTO) {
        // queryDTO already belongs to the newer package and is passed as is; only the returned
        // user list goes through conversion.
        com.dradanex.boot.auth.model.Result<ArrayList<com.dradanex.boot.auth.cas.model.AuthUserDTO>> result = proxy.queryUserList(queryDTO);
        return AuthCompatibilityUtil.convert(result, AuthCompatibilityUtil::convert);
    }

    /**
     * 按用户名批量获取用户ID
     *
     * @param userNameList 用户名列表
     * @return key：用户名，value：用户ID
     */
    public Result<HashMap<String, Long>> getUserIdByUsername(List<String> userNameList) {
        // The payload maps Strings to Longs and has no package-specific types, so only the Result
        // wrapper is converted. The same holds for the mobile and email lookups below.
        com.dradanex.boot.auth.model.Result<HashMap<String, Long>> result = proxy.getUserIdByUsername(userNameList);
        return AuthCompatibilityUtil.convert(result);
    }

    /**
     * 按手机号码批量获取用户ID
     *
     * @param phoneNoList 手机号码列表
     * @return key：手机号码，value：用户ID
     */
    public Result<HashMap<String, Long>> getUserIdByMobile(List<String> phoneNoList) {
        com.dradanex.boot.auth.model.Result<HashMap<String, Long>> result = proxy.getUserIdByMobile(phoneNoList);
        return AuthCompatibilityUtil.convert(result);
    }

    /**
     * 按邮箱地址批量获取用户ID
     *
     * @param emailList 邮箱地址列表
     * @return key：邮箱地址，value：用户ID
     */
    public Result<HashMap<String, Long>> getUserIdByEmail(List<String> emailList) {
        com.dradanex.boot.auth.model.Result<HashMap<String, Long>> result = proxy.getUserIdByEmail(emailList);
        return AuthCompatibilityUtil.convert(result);
    }
}
