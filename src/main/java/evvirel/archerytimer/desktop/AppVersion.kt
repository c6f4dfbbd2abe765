package evvirel.archerytimer.desktop

/** The build's version, which Maven writes into the `/archerytimer-version.txt` resource. */
object AppVersion {
    val label: String by lazy {
        AppVersion::class.java.getResource("/archerytimer-version.txt")?.readText()?.trim().orEmpty().ifEmpty { "dev" }
    }
}
