package evvirel.archerytimer.domain.sync

/** The device name rules shared by every screen and advertiser. */
object DeviceName {
    /** The name as stored and advertised: surrounding white space removed. */
    fun trimmed(name: String): String = name.trim()
}
