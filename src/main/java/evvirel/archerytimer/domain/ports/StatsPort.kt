package evvirel.archerytimer.domain.ports

/** Usage statistics. */
interface StatsPort {
    /** The app came to the foreground. */
    fun appeared()

    /** The app quits: flush what is pending. */
    fun shutdown()
}

/** Statistics that record nothing (the desktop's). */
class SilentStats : StatsPort {
    override fun appeared() = Unit
    override fun shutdown() = Unit
}
