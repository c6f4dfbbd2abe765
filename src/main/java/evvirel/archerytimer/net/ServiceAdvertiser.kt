package evvirel.archerytimer.net

/** Advertises this timer's sharing service on the local network (one registration at a time). */
interface ServiceAdvertiser {
    /** Advertises [name] on [port] with the TXT attributes [txt], replacing any earlier registration. */
    suspend fun publish(name: String, port: Int, txt: Map<String, String>)

    /** Re-advertises the current registration with new TXT attributes; nothing before a publish. */
    suspend fun update(txt: Map<String, String>)

    suspend fun withdraw()
}
