/*
 * Checks WhatsAppContactStore and normalizeWhatsAppNumber against the SharedPreferences that
 * Robolectric provides, and writes raw JSON straight into the store's preferences file to see how
 * load copes with duplicates and bad data.
 */
package io.element.android.features.startchat.impl.root

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhatsAppContactStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = WhatsAppContactStore(context)

    @Test
    fun numbersAreDigitsOnlyAndTenDigitsGetTheMexicanCode() {
        // Separators are dropped. The ten digits 5512345678 get 52 in front, while "+34 612 345
        // 678", eleven digits, keeps its own prefix.
        assertEquals("525512345678", normalizeWhatsAppNumber("55 1234-5678"))
        assertEquals("34612345678", normalizeWhatsAppNumber("+34 612 345 678"))
    }

    @Test
    fun saveTrimsNamesNamesBlankOnesByNumberAndReplacesTheSameNumberSortedByNameThenDeleteRemoves() {
        // saveContact returns the whole list. A blank name falls back to "+" and the number, and
        // "Zoe M" replaces "Zoe" because both normalize to 525511111111.
        assertEquals(listOf(WhatsAppContact("Zoe", "525511111111")), store.saveContact("  Zoe ", "5511111111"))
        store.saveContact(" ", "+44 7700 900123")
        store.saveContact("ana", "5522222222")
        val saved = store.saveContact("Zoe M", "55 1111 1111")
        // "ana" sorts before "Zoe M", so names are compared without regard to case.
        val expected = listOf(WhatsAppContact("+447700900123", "447700900123"), WhatsAppContact("ana", "525522222222"), WhatsAppContact("Zoe M", "525511111111"))
        assertEquals(expected, saved)
        assertEquals(expected, store.load())
        assertEquals(expected.take(2), store.deleteContact("525511111111"))
    }

    @Test
    fun loadKeepsOnePerNumberAndMalformedJsonGivesNothing() {
        val prefs = context.getSharedPreferences("run_whatsapp_contacts", Context.MODE_PRIVATE)
        // Two entries share the number "1", and only the first, "B", is kept; the entry with an
        // empty number is dropped.
        prefs.edit().putString("contacts", """[{"name":"B","number":"1"},{"name":"A","number":"1"},{"name":"C","number":""}]""").commit()
        assertEquals(listOf(WhatsAppContact("B", "1")), store.load())
        // Unparseable JSON loads as an empty list instead of throwing.
        prefs.edit().putString("contacts", "[{").commit()
        assertEquals(emptyList<WhatsAppContact>(), store.load())
    }
}
