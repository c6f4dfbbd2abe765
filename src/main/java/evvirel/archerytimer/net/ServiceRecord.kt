package evvirel.archerytimer.net

import evvirel.archerytimer.domain.sync.PeerDescriptor
import java.io.ByteArrayOutputStream
import kotlin.uuid.Uuid

/** The DNS-SD record of a sharing timer: its instance name and TXT attributes, both ways. */
object ServiceRecord {
    /** TXT key of the device id ([evvirel.archerytimer.domain.sync.uuidString]). */
    const val TXT_ID = "id"

    /** TXT key of the platform kind ([PeerDescriptor.Kind.raw]). */
    const val TXT_KIND = "kind"

    /** DNS labels, and so instance names, hold at most 63 bytes. */
    private const val MAX_NAME_BYTES = 63

    private val ESCAPE = Regex("""\\(?:(\d{3})|(.))""", RegexOption.DOT_MATCHES_ALL)

    data class Registration(val instanceName: String, val attributes: List<Pair<String, String>>)

    /** What to register for [name] ([fallback] when blank); the [port] is registered by the caller. */
    fun registration(
        name: String,
        @Suppress("UNUSED_PARAMETER") port: Int,
        txt: Map<String, String>,
        fallback: String,
    ): Registration = Registration(cut(name.ifBlank { fallback }), txt.toList())

    /** The peer a resolved record names; null unless its TXT carries a valid id. */
    fun descriptor(name: String, txt: Map<String, ByteArray?>): PeerDescriptor? {
        val id = txt[TXT_ID]?.let { runCatching { Uuid.parse(it.decodeToString()) }.getOrNull() } ?: return null
        val kind = PeerDescriptor.Kind.fromRaw(txt[TXT_KIND]?.decodeToString()) ?: PeerDescriptor.Kind.unknown
        return PeerDescriptor(id, name.ifBlank { kind.displayName }, kind)
    }

    /** Undoes DNS-SD name escapes: `\.`, `\\` and `\DDD` (a decimal byte of the UTF-8 text). */
    fun unescape(name: String): String {
        val bytes = ByteArrayOutputStream()
        var last = 0
        for (match in ESCAPE.findAll(name)) {
            bytes.writeBytes(name.substring(last, match.range.first).encodeToByteArray())
            val (decimal, literal) = match.destructured
            if (decimal.isNotEmpty()) bytes.write(decimal.toInt()) else bytes.writeBytes(literal.encodeToByteArray())
            last = match.range.last + 1
        }
        bytes.writeBytes(name.substring(last).encodeToByteArray())
        return bytes.toByteArray().decodeToString()
    }

    /** [name] cut to [MAX_NAME_BYTES] UTF-8 bytes, never inside a character. */
    private fun cut(name: String): String {
        var bytes = 0
        var end = 0
        while (end < name.length) {
            val codePoint = name.codePointAt(end)
            val size = when {
                codePoint < 0x80 -> 1
                codePoint < 0x800 -> 2
                codePoint < 0x10000 -> 3
                else -> 4
            }
            if (bytes + size > MAX_NAME_BYTES) break
            bytes += size
            end += Character.charCount(codePoint)
        }
        return name.substring(0, end)
    }
}
