package evvirel.archerytimer.domain.ports

/** Why sharing, browsing or a connection to another timer failed; [message] says it for the log. */
class SyncError private constructor(val kind: Kind, reason: String) : Exception(reason) {
    enum class Kind { listenerFailed, networkUnavailable, unreachable, refusedCode, connectionLost }

    override val message: String get() = super.message ?: kind.name

    /** The other timer refused the pairing code. */
    fun isRefusedCode(): Boolean = kind == Kind.refusedCode

    companion object {
        fun listenerFailed(reason: String) = SyncError(Kind.listenerFailed, reason)
        fun networkUnavailable(reason: String) = SyncError(Kind.networkUnavailable, reason)
        fun unreachable(reason: String) = SyncError(Kind.unreachable, reason)
        fun refusedCode(reason: String) = SyncError(Kind.refusedCode, reason)
        fun connectionLost(reason: String) = SyncError(Kind.connectionLost, reason)
    }
}
