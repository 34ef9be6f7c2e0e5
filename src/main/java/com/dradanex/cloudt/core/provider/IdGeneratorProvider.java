package com.dradanex.cloudt.core.provider;

import com.dradanex.boot.provider.IdFactory;

/**
 * id生成器
 */
@Deprecated(forRemoval = true)
public class IdGeneratorProvider {

    /**
     * 获取id
     * @return id
     */
    public Long nextId(){
        return IdFactory.generateLong();
    }
}
