package com.dradanex.boot.auth.client.config.support;

import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.time.Duration;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

public interface AuthenticationCache {

    /**
     * save user detail to token
     *
     * @param token    token
     * @param userDetail user detail
     * @param ttl      token ttl
     */
    void setUserDetail(@NonNull String token, @NonNull GeneralUserDetails userDetail, Duration ttl);

    /**
     * get user detail by token
     *
     * @param token token
     * @return user detail, null if token expired/not exists
     */
    @Nullable
    GeneralUserDetails getUserDetail(@NonNull String token);

    /**
     * remove user detail
     *
     * @param token token
     */
    void removeUserDetail(@NonNull String token);

    /**
     * expire token at
     *
     * @param token token
     * @param ttl ttl
     */
    void expireAt(@NonNull String token, Duration ttl);

    /**
     * check token exists or not
     *
     * @param token token
     * @return true if token exists
     */
    boolean exists(@NonNull String token);

    /**
     * set value by name
     *
     * @param name  name
     * @param value value
     * @param ttl   token ttl
     */
    void setAttribute(@NonNull String name, @NonNull Object value, Duration ttl);

    /**
     * get value by name
     *
     * @param name name
     * @return value, null if name expired/not exists
     */
    Object getAttribute(@NonNull String name);

    /**
     * remove value
     *
     * @param name name
     */
    void removeAttribute(@NonNull String name);

    /**
     * expire attribute at
     *
     * @param name name
     * @param ttl ttl
     */
    void expireAttributeAt(@NonNull String name, Duration ttl);

    /**
     * check attribute exists or not
     *
     * @param name name
     * @return true if attribute exists
     */
    boolean existsAttribute(@NonNull String name);
}
