/*
 * Resolves where the application keeps user data and logs, each path computed once on first use.
 * Setting the `archerytimer.dataDir` property roots both, with logs in its "logs" subfolder;
 * otherwise each OS gets its own location, preferring an environment variable and falling back to
 * a folder under the user's home.
 */
package evvirel.archerytimer.desktop.platform

import java.nio.file.Path
import java.nio.file.Paths

/** Per-OS application directories. */
object AppDirs {
    private const val APP = "ArcheryTimer"

    /** Roots user data. The `archerytimer.dataDir` property overrides it. */
    val data: Path by lazy { System.getProperty("archerytimer.dataDir")?.let(Paths::get) ?: osDefaultData() }

    /** Where the log file goes. */
    val logs: Path by lazy {
        System.getProperty("archerytimer.dataDir")?.let { Paths.get(it, "logs") } ?: osDefaultLogs()
    }

    private fun osDefaultData(): Path {
        val home = System.getProperty("user.home")
        return when (Os.current) {
            // An unset APPDATA falls back to AppData/Roaming under home; the app name is appended
            // in both cases.
            Os.windows -> Paths.get(System.getenv("APPDATA") ?: Paths.get(home, "AppData", "Roaming").toString(), APP)
            Os.macOS -> Paths.get(home, "Library", "Application Support", APP)
            Os.linux -> Paths.get(System.getenv("XDG_CONFIG_HOME") ?: Paths.get(home, ".config").toString(), APP)
        }
    }

    private fun osDefaultLogs(): Path {
        val home = System.getProperty("user.home")
        return when (Os.current) {
            Os.windows -> Paths.get(System.getenv("LOCALAPPDATA") ?: Paths.get(home, "AppData", "Local").toString(), APP, "logs")
            Os.macOS -> Paths.get(home, "Library", "Logs", APP)
            // Linux keeps the logs inside the data directory.
            Os.linux -> data.resolve("logs")
        }
    }
}
