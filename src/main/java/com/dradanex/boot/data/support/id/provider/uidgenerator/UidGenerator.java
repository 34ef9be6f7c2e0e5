package com.dradanex.boot.data.support.id.provider.uidgenerator;

import com.dradanex.boot.data.support.id.provider.uidgenerator.exception.UidGenerateException;

/**
 * <p>Title: UidGenerator</p>
 * <p>Description: UID生成器接口</p>
 */
public interface UidGenerator {

    /**
     * 获取UID
     *
     * @return UID
     * @throws UidGenerateException UID生成异常
     */
    long getUID() throws UidGenerateException;

    /**
     * 解析UID
     *
     * @param uid uid
     * @return 解析结果
     */
    String parseUID(long uid);

}
