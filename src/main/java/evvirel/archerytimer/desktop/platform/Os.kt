package evvirel.archerytimer.desktop.platform

/** The operating systems the desktop app tells apart. */
enum class Os {
    windows, macOS, linux;

    companion object {
        /** This machine's system, from `os.name`; anything neither Windows nor macOS counts as Linux. */
        val current: Os = System.getProperty("os.name").orEmpty().lowercase().let {
            when {
                it.startsWith("windows") -> windows
                it.startsWith("mac") -> macOS
                else -> linux
            }
        }
    }
}
