package evvirel.archerytimer.desktop.discovery

import java.util.Collections

/**
 * The service type includes the .local domain suffix and is used as one string.
 */
internal const val WINDOWS_SERVICE_TYPE = "_archerytimer._tcp.local"

/** Strong references to operations that are still in progress. */
internal val inFlight: MutableSet<Any> = Collections.synchronizedSet(mutableSetOf<Any>())
