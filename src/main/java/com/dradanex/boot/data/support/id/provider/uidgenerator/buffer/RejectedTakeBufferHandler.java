package com.dradanex.boot.data.support.id.provider.uidgenerator.buffer;

/**
 * Represents a handler for taking rejected by {@link RingBuffer}
 *
 */
@FunctionalInterface
public interface RejectedTakeBufferHandler {

	/**
	 * Reject taking buffer.
	 *
	 * @param ringBuffer {@link RingBuffer} instance
	 */
    void rejectTakeBuffer(RingBuffer ringBuffer);

}
