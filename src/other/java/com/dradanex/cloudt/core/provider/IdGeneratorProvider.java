/*
 * Instance wrapper that hands out Long ids, delegating each nextId call to IdFactory.generateLong;
 * it is marked deprecated for removal.
 */
package com.dradanex.cloudt.core.provider;

import com.dradanex.boot.provider.IdFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * id提供者
 *
 */
@Deprecated(forRemoval = true)
public class IdGeneratorProvider {
    private static final Logger log = LogManager.getLogger(IdGeneratorProvider.class);

    public Long nextId() {
        return IdFactory.generateLong();
    }

}
