package com.dradanex.boot.auth.util;

import com.dradanex.boot.auth.cas.model.AuthUserDTO;
import com.dradanex.boot.auth.model.Result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;

/**
 * 新旧版本SDK类型的转换
 */
@SuppressWarnings("removal")
public class AuthCompatibilityUtil {

    private AuthCompatibilityUtil() {
    }

    public static AuthUserDTO convert(com.dradanex.cloudt.authorization.sdk.cas.model.AuthUserDTO user) {
        return user;
    }

    public static com.dradanex.cloudt.authorization.sdk.cas.model.AuthUserDTO convert(AuthUserDTO user) {
        if (user == null || user instanceof com.dradanex.cloudt.authorization.sdk.cas.model.AuthUserDTO) {
            return (com.dradanex.cloudt.authorization.sdk.cas.model.AuthUserDTO) user;
        }
        com.dradanex.cloudt.authorization.sdk.cas.model.AuthUserDTO result = new com.dradanex.cloudt.authorization.sdk.cas.model.AuthUserDTO();
        BeanUtils.copyProperties(user, result);
        return result;
    }

    public static List<AuthUserDTO> convert(List<com.dradanex.cloudt.authorization.sdk.cas.model.AuthUserDTO> users) {
        return users == null ? null : new ArrayList<>(users);
    }

    public static ArrayList<com.dradanex.cloudt.authorization.sdk.cas.model.AuthUserDTO> convert(ArrayList<AuthUserDTO> users) {
        return users == null ? null : users.stream().map(AuthCompatibilityUtil::convert)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public static <T extends Serializable> com.dradanex.cloudt.authorization.sdk.model.Result<T> convert(Result<T> result) {
        return convert(result, Function.identity());
    }

    public static <T extends Serializable, R extends Serializable> com.dradanex.cloudt.authorization.sdk.model.Result<R> convert(
            Result<T> result, Function<T, R> dataConverter) {
        if (result == null) {
            return null;
        }
        com.dradanex.cloudt.authorization.sdk.model.Result<R> target = new com.dradanex.cloudt.authorization.sdk.model.Result<>();
        target.setSuccess(result.getSuccess());
        target.setMsg(result.getMsg());
        target.setTime(result.getTime());
        target.setData(result.getData() == null ? null : dataConverter.apply(result.getData()));
        return target;
    }
}
