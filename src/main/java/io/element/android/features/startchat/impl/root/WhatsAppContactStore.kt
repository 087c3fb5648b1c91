/*
 * Persists WhatsApp contacts as a JSON array string in private shared preferences. load parses and
 * cleans the stored list. saveContact and deleteContact read it through load, rewrite it via
 * saveAll, then reload so callers get the filtered, sorted view.
 */
package io.element.android.features.startchat.impl.root

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class WhatsAppContactStore(context: Context) {
    private val prefs = context.getSharedPreferences("run_whatsapp_contacts", Context.MODE_PRIVATE)

    fun load(): List<WhatsAppContact> {
        val raw = prefs.getString("contacts", "[]") ?: "[]"
        // A parse error yields an empty list instead of throwing. Blank numbers are dropped, the
        // first entry per number is kept, and the result is sorted by lowercased name.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        WhatsAppContact(
                            name = item.optString("name"),
                            number = item.optString("number"),
                        )
                    )
                }
            }
        }
            .getOrDefault(emptyList())
            .filter { it.number.isNotBlank() }
            .distinctBy { it.number }
            .sortedBy { it.name.lowercase() }
    }

    fun saveContact(name: String, rawNumber: String): List<WhatsAppContact> {
        val number = normalizeWhatsAppNumber(rawNumber)
        // Dropping any entry with the same number makes saving an upsert.
        val contacts = load()
            .filterNot { it.number == number }
            .toMutableList()
        // A blank name falls back to "+" followed by the number.
        contacts.add(
            WhatsAppContact(
                name = name.trim().ifBlank { "+$number" },
                number = number,
            )
        )
        saveAll(contacts)
        return load()
    }

    fun deleteContact(number: String): List<WhatsAppContact> {
        // Compares exactly, so callers must pass the already normalized number.
        val contacts = load().filterNot { it.number == number }
        saveAll(contacts)
        return load()
    }

    private fun saveAll(contacts: List<WhatsAppContact>) {
        val array = JSONArray()
        contacts.forEach { contact ->
            array.put(
                JSONObject()
                    .put("name", contact.name)
                    .put("number", contact.number)
            )
        }
        // apply() updates the in-memory preferences at once, so the next load sees the change.
        prefs.edit().putString("contacts", array.toString()).apply()
    }
}
