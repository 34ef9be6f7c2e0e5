/*
 * Shared helpers for worker id assigners: they give the largest worker id the configured bit width
 * allows, and the host address that is stored next to a claimed id.
 */
package com.dradanex.boot.jpa.support.id.provider.uidgenerator.worker;

import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.jpa.support.id.config.IdProperties;
import com.dradanex.cloudt.context.util.SystemUtil;

import java.net.InetAddress;

/**
 * workerId分配器抽象类<br>
 *
 */
abstract class AbstractWorkerIdAssigner implements WorkerIdAssigner {

    /**
     * 根据配置获取workerId位长度，获得最大可用数<br>
     *
     * @return 最大可用workerId
     */
    protected long maxWorkerId(IdProperties idProperties) {
        // Only the low workerBits bits are set: with 3 bits, -1L << 3 ends in 000, and inverting
        // it gives 7, that is 2^bits - 1.
        return ~(-1L << idProperties.getUid().getWorkerBits());
    }

    /**
     * 获取本机在网络中的IP<br>
     * 1、不存在返回本机IP
     *
     * @return 本机IP
     */
    protected String getIp() {
        InetAddress address = SystemUtil.getCurrentAddress();
        return ObjectUtil.defaultIfNull(address.getHostAddress(), "127.0.0.1");
    }

}
