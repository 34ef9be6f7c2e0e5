package com.dradanex.boot.data.support.id.provider.uidgenerator.buffer;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.util.Assert;

/**
 * <p>Description: 缓存UID的环形数组，单个填充线程放入，多线程取出</p>
 * tail为最后放入的序号，cursor为最后取出的序号，二者只增不减，槽位为序号对大小取模
 */
public class RingBuffer {

    private final long[] slots;
    private final int indexMask;
    private final AtomicLong tail = new AtomicLong(-1);
    private final AtomicLong cursor = new AtomicLong(-1);

    private final RejectedPutBufferHandler rejectedPutHandler;
    private final RejectedTakeBufferHandler rejectedTakeHandler;

    /**
     * @param bufferSize          大小，须为2的幂
     * @param rejectedPutHandler  已满时放入的处理
     * @param rejectedTakeHandler 为空时取出的处理，返回后重新取出，因此须填充或抛出异常
     */
    public RingBuffer(int bufferSize, RejectedPutBufferHandler rejectedPutHandler, RejectedTakeBufferHandler rejectedTakeHandler) {
        Assert.isTrue(bufferSize > 0 && Integer.bitCount(bufferSize) == 1, "RingBuffer大小须为2的幂");
        this.slots = new long[bufferSize];
        this.indexMask = bufferSize - 1;
        this.rejectedPutHandler = rejectedPutHandler;
        this.rejectedTakeHandler = rejectedTakeHandler;
    }

    /**
     * 放入UID
     *
     * @param uid UID
     * @return 是否放入，已满时为false
     */
    public synchronized boolean put(long uid) {
        long current = tail.get();
        if (current - cursor.get() >= slots.length) {
            rejectedPutHandler.rejectPutBuffer(this, uid);
            return false;
        }
        slots[(int) ((current + 1) & indexMask)] = uid;
        // 写入槽位后再发布tail
        tail.set(current + 1);
        return true;
    }

    /**
     * 取出UID
     *
     * @return UID
     */
    public long take() {
        while (true) {
            long current = cursor.get();
            if (current >= tail.get()) {
                rejectedTakeHandler.rejectTakeBuffer(this);
                continue;
            }
            // 先读后占：cursor未变时该槽位不会被覆盖
            long uid = slots[(int) ((current + 1) & indexMask)];
            if (cursor.compareAndSet(current, current + 1)) {
                return uid;
            }
        }
    }

    /**
     * @return 可取出的UID数量
     */
    public long available() {
        long current = cursor.get();
        return tail.get() - current;
    }

    public int getBufferSize() {
        return slots.length;
    }

    @Override
    public String toString() {
        return "RingBuffer{bufferSize=" + slots.length + ", tail=" + tail + ", cursor=" + cursor + "}";
    }
}
