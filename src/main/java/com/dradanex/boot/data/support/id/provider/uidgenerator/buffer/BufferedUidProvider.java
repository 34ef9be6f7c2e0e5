package com.dradanex.boot.data.support.id.provider.uidgenerator.buffer;

import java.util.List;

/**
 * Represents a buffered executor of slots generating
 *
 */
@FunctionalInterface
public interface BufferedUidProvider {

	/**
	 * Buffered executor of slots generating
	 *
	 * @param momentInMillis At the moment in millis
	 * @return Return the generated uids
	 */
    List<Long> provide(long momentInMillis);

}
