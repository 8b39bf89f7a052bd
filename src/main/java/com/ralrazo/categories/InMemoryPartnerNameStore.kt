package com.ralrazo.categories

/** A [PartnerNameStore] kept in memory only. */
class InMemoryPartnerNameStore : PartnerNameStore {

    private val byName = LinkedHashMap<String, PartnerName>()

    override suspend fun all(): List<PartnerName> = byName.values.toList()

    override suspend fun save(name: PartnerName) {
        // Names are keyed and stored trimmed and lower-cased.
        val key = name.name.trim().lowercase()
        // Saving " Foo " then "foo" keeps one entry, and the replaced entry keeps its first
        // position in all().
        byName[key] = name.copy(name = key)
    }

    override suspend fun remove(name: String) {
        byName.remove(name.trim().lowercase())
    }
}
