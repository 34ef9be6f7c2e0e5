package com.dradanex.boot.provider;

import java.io.Serializable;

/**
 * ID生成工具类
 *
 */
public interface IdCreatable<T extends Serializable> {

    /**
     * 生成实体类 ID
     *
     * @return ID
     */
    T create();
}
