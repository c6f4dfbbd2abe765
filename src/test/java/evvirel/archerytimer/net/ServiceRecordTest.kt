/*
 * Checks how ServiceRecord builds an mDNS registration, reads a PeerDescriptor back from TXT
 * bytes, and unescapes browsed names.
 */
package evvirel.archerytimer.net

import evvirel.archerytimer.domain.sync.PeerDescriptor
import kotlin.uuid.Uuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ServiceRecordTest {
    @Test
    fun `records name peers and names are cut and unescaped`() {
        val txt = mapOf("id" to "6f1c0a52-8e4b-4c2e-9a35-1d2b3c4d5e6f", "kind" to "windows")
        val registration = ServiceRecord.registration("é".repeat(40), 4000, txt, "Fallback")
        // Names are cut to fit a DNS label of 63 UTF-8 bytes. Each é takes 2 bytes, so 31 fit in
        // 62 bytes, and a 32nd would make 64.
        assertEquals("é".repeat(31), registration.instanceName)
        // TXT attributes keep the map's order, as pairs.
        assertEquals(listOf("id" to txt["id"], "kind" to "windows"), registration.attributes)
        // A blank name gives the fallback.
        assertEquals("Fallback", ServiceRecord.registration("  ", 4000, txt, "Fallback").instanceName)
        // Fifty-nine bytes of "a" plus one 4-byte emoji make 63 bytes. The second emoji is dropped
        // whole rather than split.
        assertEquals("a".repeat(59) + "😀", ServiceRecord.registration("a".repeat(59) + "😀😀", 1, txt, "").instanceName)

        val id = Uuid.parse(txt.getValue("id"))
        val bytes = txt.mapValues { it.value.encodeToByteArray() }
        assertEquals(PeerDescriptor(id, "Range", PeerDescriptor.Kind.windows), ServiceRecord.descriptor("Range", bytes))
        // An empty name becomes "Archery Timer", and an unrecognised kind string maps to
        // Kind.unknown.
        assertEquals(
            PeerDescriptor(id, "Archery Timer", PeerDescriptor.Kind.unknown),
            ServiceRecord.descriptor("", mapOf("id" to bytes["id"], "kind" to "phone".encodeToByteArray())),
        )
        // A missing or unparseable id gives no descriptor.
        assertNull(ServiceRecord.descriptor("Range", mapOf("id" to "not-an-id".encodeToByteArray())))
        assertNull(ServiceRecord.descriptor("Range", mapOf("id" to null)))

        // A decimal escape becomes its character, and a backslash before a dot or another
        // backslash keeps that character.
        assertEquals("Range 1.a\\b", ServiceRecord.unescape("Range\\0321\\.a\\\\b"))
        // Consecutive decimal escapes are decoded together as UTF-8 bytes, and characters outside
        // ASCII pass through unchanged.
        assertEquals("Café 😀", ServiceRecord.unescape("Caf\\195\\169 😀"))
    }
}
