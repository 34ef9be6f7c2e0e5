package com.dradanex.boot.auth.provider.provider.user;

import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import javax.validation.constraints.NotBlank;

/**
 * 用户信息获取
 **/
public interface UserDetailManager {

    /**
     * 通过用户名加载用户信息
     *
     * @param username 唯一用户名
     * @return 用户详细信息
     */
    GeneralUserDetails loadUserByUsername(@NotBlank String username);

    /**
     * 通过手机号加载用户信息
     *
     * @param mobile 手机号
     * @return 用户详细信息
     */
    GeneralUserDetails loadUserByMobile(@NotBlank String mobile);

    /**
     * 通过手机号加载用户，如果用户不存在，则自动注册
     *
     * @param mobile 手机号
     * @return 创建的用户接口
     */
    GeneralUserDetails registerOnLoadUserByMobileNotFound(@NotBlank String mobile);

    /**
     * 通过邮箱加载用户信息
     *
     * @param email 邮箱
     * @return 用户详细信息
     */
    GeneralUserDetails loadUserByEmail(@NotBlank String email);

    /**
     * 通过邮箱加载用户，如果用户不存在，则自动注册
     *
     * @param email 邮箱
     * @return 创建的用户接口
     */
    GeneralUserDetails registerOnLoadUserByEmailNotFound(@NotBlank String email);

    /**
     * 通过用户ID加载用户信息
     *
     * @param userId 唯一用户ID
     * @return 用户详细信息
     */
    GeneralUserDetails loadUserById(@NotBlank String userId);

    /**
     * 通过账号加载用户信息,可以是人员和用户
     *
     * @param account 唯一用户账号
     * @return 用户详细信息
     */
    GeneralUserDetails loadUserByAccount(@NotBlank String account);

    /**
     * 通过微信OpenId加载用户
     *
     * @param wechatOpenid 微信OpenId
     * @return 用户详细信息
     */
    @Deprecated
    GeneralUserDetails loadUserByWechatOpenid(@NotBlank String wechatOpenid);

    /**
     * 通过微信OpenId加载用户
     *
     * @param appId  微信应用AppId
     * @param openId 微信OpenId
     * @return 用户详细信息
     */
    GeneralUserDetails loadUserByOpenId(@NotBlank String appId, @NotBlank String openId);
}
