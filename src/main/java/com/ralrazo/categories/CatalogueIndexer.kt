/*
 * Keeps stored catalogue embeddings current. Each refresh first drops rows in this namespace
 * stamped with a different catalogue or model version. It then embeds and upserts each entry text
 * whose row id is missing. Row ids join the stamp, the entry id and the text's index. andThen runs
 * two refreshers in order.
 */
package com.ralrazo.categories

import kotlin.time.Clock

class CatalogueIndexer(
	private val store: EmbeddingStore,
	private val model: EmbeddingModel,
	private val catalogue: Catalogue,
	private val namespace: String = "catalogue",
	private val priority: (CatalogueEntry) -> Int = { 0 },
	private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : EmbeddingRefresher {

	// For example, namespace "catalogue" with catalogue version 3 and model version 2 gives
	// "catalogue.3.2".
	private val stamp: String get() = "$namespace.${catalogue.version}.${model.version}"

	override suspend fun refreshStale() {
		catalogue.prepare()
		val rows = store.byKind(CategoryKind.CATALOGUE)
		val prefix = "$stamp:"
		// Rows of this namespace built for another catalogue or model version are dropped.
		rows.filter { it.id.startsWith("$namespace.") && !it.id.startsWith(prefix) }
			.forEach { store.delete(it.id) }
		// These ids are already current, so their texts are not embedded again.
		val stored = rows.mapNotNullTo(HashSet()) { row -> row.id.takeIf { it.startsWith(prefix) } }
		// Entries with lower priority values are upserted first.
		for (entry in catalogue.entries.sortedBy(priority)) {
			entry.texts.forEachIndexed { index, text ->
				val id = "$prefix${entry.id}:$index"
				// Index 0 is the entry name, and every later text is an alias.
				if (id !in stored) store.upsert(rowFor(id, entry, text, isAlias = index > 0))
			}
		}
	}

	private suspend fun rowFor(id: String, entry: CatalogueEntry, text: String, isAlias: Boolean) =
		EmbeddingRow(
			id = id,
			kind = CategoryKind.CATALOGUE,
			refId = entry.id,
			selectorName = entry.id,
			isAlias = isAlias,
			embeddedText = text,
			embedding = model.embed(text),
			embeddingVersion = model.version,
			updatedAt = now(),
		)
}

/** Runs this refresher, then [then]. */
fun EmbeddingRefresher.andThen(then: EmbeddingRefresher): EmbeddingRefresher =
    object : EmbeddingRefresher {
        override suspend fun refreshStale() {
            this@andThen.refreshStale()
            then.refreshStale()
        }
    }
