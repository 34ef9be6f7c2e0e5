package com.dradanex.boot.threadpool.support;

import com.dradanex.boot.CloudtSpringContextHolder;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.threadpool.common.ContextTransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * 上下文传递委托
 * <p>
 * 在提交任务的线程中获取所有{@link ContextTransfer}的上下文，在执行任务的线程中设置，执行完成后清除；每个任务一个实例
 */
class ContextTransferDelegate {
    private static final Logger LOG = CloudtBootLoggerFactory.THREAD_POOL.getLogger(ContextTransferDelegate.class);

    private static List<ContextTransfer<Object>> transfers;

    private final Map<ContextTransfer<Object>, Object> contexts = new LinkedHashMap<>();

    private ContextTransferDelegate() {
    }

    static ContextTransferDelegate getInstance() {
        return new ContextTransferDelegate();
    }

    /**
     * 获取当前线程的上下文
     */
    void getContext() {
        for (ContextTransfer<Object> transfer : obtainTransfers()) {
            try {
                contexts.put(transfer, transfer.getContext());
            } catch (Exception e) {
                LOG.error("获取上下文异常：{}", transfer.getClass().getName(), e);
            }
        }
    }

    /**
     * 设置上下文至当前线程
     */
    void setContext() {
        contexts.forEach((transfer, context) -> {
            try {
                transfer.setContext(context);
            } catch (Exception e) {
                LOG.error("设置上下文异常：{}", transfer.getClass().getName(), e);
            }
        });
    }

    /**
     * 清除当前线程的上下文
     */
    void clearContext() {
        for (ContextTransfer<Object> transfer : contexts.keySet()) {
            try {
                transfer.clearContext();
            } catch (Exception e) {
                LOG.error("清除上下文异常：{}", transfer.getClass().getName(), e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<ContextTransfer<Object>> obtainTransfers() {
        if (transfers == null) {
            ApplicationContext context = CloudtSpringContextHolder.getApplicationContext();
            if (context == null) {
                return Collections.emptyList();
            }
            transfers = context.getBeanProvider(ContextTransfer.class).orderedStream()
                    .map(t -> (ContextTransfer<Object>) t)
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        return transfers;
    }
}
