/*
 * Deprecated alias that re-exports the shared event-tracking interface under this package.
 */
package com.dradanex.cloudt.core.logInfo.tracking;

@Deprecated(forRemoval = true, since = "3.2.0")
public interface EventTrackingInterface extends com.dradanex.boot.log.common.EventTrackingInterface {
}
