/*
 * Builds and reads the text form of a pairing link. toText joins URL-encoded key=value fields
 * behind a fixed prefix. parse reverses it and rejects text without the prefix, an id that parses,
 * a non-blank code and host, or a port in 1..65535. An unknown kind or a blank name falls back to
 * defaults instead.
 */
package evvirel.archerytimer.domain.sync

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.uuid.Uuid

/**
 * What a pairing link carries: the sharing timer's id, name and kind, the pairing code and the
 * address and port it listens on. Text form:
 * `archerytimer://pair?id=…&name=…&kind=…&code=…&host=…&port=…`.
 */
data class PairingLink(
    val deviceId: Uuid,
    val name: String,
    val kind: PeerDescriptor.Kind,
    val code: String,
    val host: String,
    val port: Int,
) {
    val peer: PeerDescriptor get() = PeerDescriptor(deviceId, name, kind)

    fun toText(): String = PREFIX + listOf(
        "id" to uuidString(deviceId),
        "name" to name,
        "kind" to kind.raw,
        "code" to code,
        "host" to host,
        "port" to port.toString(),
    ).joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8) }

    companion object {
        private const val PREFIX = "archerytimer://pair?"

        /** The link in [text] (surrounding white space ignored), or null when it is not one. */
        fun parse(text: String): PairingLink? {
            val trimmed = text.trim()
            // The prefix matches in any letter case.
            if (!trimmed.startsWith(PREFIX, ignoreCase = true)) return null
            val fields = trimmed.substring(PREFIX.length).split('&').mapNotNull { part ->
                val key = part.substringBefore('=', "")
                // A part without '=' or with an empty key is skipped. A value that fails to decode
                // becomes null and counts as missing. A repeated key keeps its last value.
                if (key.isEmpty()) null
                else key to runCatching { URLDecoder.decode(part.substringAfter('='), StandardCharsets.UTF_8) }.getOrNull()
            }.toMap()
            val id = fields["id"]?.let { runCatching { Uuid.parse(it) }.getOrNull() } ?: return null
            val code = fields["code"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val host = fields["host"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val port = fields["port"]?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            // An absent or unrecognized kind is not an error.
            val kind = PeerDescriptor.Kind.fromRaw(fields["kind"]) ?: PeerDescriptor.Kind.unknown
            // A blank name takes the kind's display name, such as "Archery Timer" for unknown.
            val name = fields["name"]?.let(DeviceName::trimmed)?.ifEmpty { null } ?: kind.displayName
            return PairingLink(id, name, kind, code, host, port)
        }
    }
}
