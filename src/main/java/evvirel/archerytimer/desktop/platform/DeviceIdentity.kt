package evvirel.archerytimer.desktop.platform

import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.uuidString
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.ptr.IntByReference
import java.net.InetAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.uuid.Uuid

/** Stable identity for this desktop instance. */
internal object DeviceIdentity {

    private const val ID_FILE = "device-id"

    /** The platform kind the discovery pipeline advertises and matches on. */
    val kind: String = if (Os.current == Os.windows) PeerDescriptor.Kind.windows.raw
    else PeerDescriptor.Kind.unknown.raw

    /**
     * The host's own id, generated once and persisted in [dir]. If it cannot be saved,
     * a fresh one is returned and it will change next launch.
     */
    fun deviceId(dir: Path): Uuid {
        val file = dir.resolve(ID_FILE)
        // A missing file, a failed read or text that is not a UUID all fall through to a new id.
        // trim and lowercase accept a trailing newline and upper-case text.
        return runCatching { Uuid.parse(Files.readAllBytes(file).toString(StandardCharsets.UTF_8).trim().lowercase()) }
            .getOrElse {
                val fresh = Uuid.random()
                // A failed save is only logged. The fresh id is still returned, so callers always
                // get an id.
                runCatching {
                    // dir may not exist yet on first launch.
                    Files.createDirectories(dir)
                    atomicWrite(file, uuidString(fresh).toByteArray(StandardCharsets.UTF_8))
                }.onFailure { Log.e("identity", "could not save the device id; it will change next launch", it) }
                fresh
            }
    }

    /**
     * The OS user-facing computer name, falling back to the local host name and then
     * to a fixed label.
     */
    fun systemName(): String {
        val name = when (Os.current) {
            // Linux has no named source here and goes straight to the local host name.
            Os.windows -> windowsDnsHostName() ?: System.getenv("COMPUTERNAME")
            Os.macOS -> command("scutil", "--get", "ComputerName")
            Os.linux -> null
        }?.trim()
        // Text that is blank after trimming counts as no name.
        if (!name.isNullOrEmpty()) return name
        // Only the first label is kept, so "range.example.org" becomes "range". An exception or an
        // empty result falls through to the fixed label.
        runCatching { InetAddress.getLocalHost().hostName.substringBefore('.') }
            .getOrNull()?.let { if (it.isNotEmpty()) return it }
        return if (Os.current == Os.windows) PeerDescriptor.Kind.windows.displayName else "Archery Timer"
    }

    /**
     * The hostname to advertise over mDNS: the DNS computer name (or `COMPUTERNAME`,
     * or `localhost`) plus `.local`. It is NOT [systemName].
     */
    fun windowsMdnsHostName(): String =
        (windowsDnsHostName() ?: System.getenv("COMPUTERNAME") ?: "localhost") + ".local"

    /** The OS DNS computer-name, via `GetComputerNameEx`. */
    private fun windowsDnsHostName(): String? = runCatching {
        // 256 is passed in as the buffer capacity. On success GetComputerNameEx sets size to the
        // character count without the terminator, so only those characters are used.
        val size = IntByReference(256)
        val buffer = CharArray(256)
        val ok = Kernel32.INSTANCE.GetComputerNameEx(WinBase.COMPUTER_NAME_FORMAT.ComputerNameDnsHostname, buffer, size)
        // Any throwable, including a failure to reach Kernel32, yields null.
        if (ok) String(buffer, 0, size.value) else null
    }.getOrNull()?.takeIf { it.isNotBlank() }

    private fun command(vararg args: String): String? = runCatching {
        val process = ProcessBuilder(*args).redirectErrorStream(true).start()
        // Bounded at 2 s. A command that does not finish is killed and gives null, as does a
        // nonzero exit.
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return@runCatching null
        }
        if (process.exitValue() != 0) return@runCatching null
        String(process.inputStream.readBytes(), StandardCharsets.UTF_8).trim()
    }.getOrNull()
}
