package evvirel.archerytimer.desktop.discovery

/** DNS-SD service type shared by the jmDNS advertiser and browser. */
internal const val JMDNS_SERVICE_TYPE = "_archerytimer._tcp.local."
