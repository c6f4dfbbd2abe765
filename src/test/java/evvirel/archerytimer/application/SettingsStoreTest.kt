/*
 * Tests `SettingsStore` against an in-memory repository. Loading that repository yields settings
 * whose only stored field is the language "de", and every save is recorded so the tests can count
 * writes.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.SettingsRepository
import evvirel.archerytimer.domain.ports.StoredSettings
import kotlin.uuid.Uuid
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SettingsStoreTest {
    private class Memory : SettingsRepository {
        val saved = mutableListOf<StoredSettings>()
        override fun load() = StoredSettings.decode("""{"language":"de"}""")!!
        override fun save(settings: StoredSettings) { saved += settings }
    }

    @Test
    fun `decode refuses text that is no settings blob`() {
        assertNull(StoredSettings.decode("not json"))
        assertNull(StoredSettings.decode("[1, 2]"))
    }

    @Test
    fun `a refused code is dropped, others are kept, and only changes are saved`() = runTest {
        val repository = Memory()
        val store = SettingsStore(repository, SchedulerClock(testScheduler))
        val (refused, kept) = Uuid.random() to Uuid.random()
        store.rememberCode("1111", refused)
        store.rememberCode("2222", kept)
        store.codeRefused(refused)
        store.update { it }
        assertEquals(3, repository.saved.size)
        assertEquals(setOf(refused), store.dropDueRefusedCodes())
        assertNull(store.knownCode(refused))
        assertEquals("2222", store.knownCode(kept))
        assertEquals("de", store.language)
    }
}
