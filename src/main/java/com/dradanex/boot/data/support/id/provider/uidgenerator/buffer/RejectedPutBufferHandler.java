package com.dradanex.boot.data.support.id.provider.uidgenerator.buffer;

/**
 * Represents a handler for putting rejected by {@link RingBuffer}
 *
 */
@FunctionalInterface
public interface RejectedPutBufferHandler {

	/**
	 * Reject putting buffer given a uid.
	 *
	 * @param ringBuffer {@link RingBuffer} instance
	 * @param uid        Rejected uid
	 */
    void rejectPutBuffer(RingBuffer ringBuffer, long uid);

}
