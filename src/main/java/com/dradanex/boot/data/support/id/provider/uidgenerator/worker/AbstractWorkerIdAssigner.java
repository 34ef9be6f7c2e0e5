/*
 * Shared helpers for worker id assigners: the largest id that the configured worker bits allow,
 * and this host's IP.
 */
package com.dradanex.boot.data.support.id.provider.uidgenerator.worker;

import com.dradanex.boot.data.support.id.config.IdProperties;
import com.dradanex.cloudt.context.util.SystemUtil;

import java.net.InetAddress;

/**
 * <p>Title: AbstractWorkerIdAssigner</p>
 * <p>Description: 抽象UID generator WorkerIdAssigner</p>
 */
abstract class AbstractWorkerIdAssigner implements WorkerIdAssigner {

    protected long maxWorkerId(IdProperties idProperties) {
        // Sets the low workerBits bits. For example, with 10 bits, -1L << 10 clears the low ten
        // and ~ yields 1023.
        return ~(-1L << idProperties.getUid().getWorkerBits());
    }

    protected String getIp() {
        InetAddress address = SystemUtil.getCurrentAddress();
        // Falls back to loopback when no address is found.
        return address == null ? "127.0.0.1" : address.getHostAddress();
    }
}
