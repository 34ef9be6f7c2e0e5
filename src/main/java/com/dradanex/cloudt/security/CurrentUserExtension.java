/*
 * Hook for adding extra serializable data, derived from a user's details, to the current-user
 * information.
 */
package com.dradanex.cloudt.security;

import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.io.Serializable;

/**
 * <p>
 * CurrentUser扩展接口
 * <p>
 *     通过实现此接口来添加CurrentUser的额外信息
 * </p>
 **/
public interface CurrentUserExtension<T extends Serializable> {

    T extension(GeneralUserDetails userDetails);

}
