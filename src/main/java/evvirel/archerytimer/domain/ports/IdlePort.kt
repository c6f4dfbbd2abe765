package evvirel.archerytimer.domain.ports

/** Something held while the timer runs (the display kept on, the audio kept warm); counted holds. */
interface IdlePort {
    fun begin()
    fun end()
}
