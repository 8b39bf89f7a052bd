@file:JvmName("ChangeNotificationTextKt")

package com.ralrazo.data

private const val ARROW = " → "

/** When the event happens on each side, plus the names of the other fields that changed. */
internal fun shortChange(differences: List<FieldDifference>): List<TextPart> {
    // Date and time joined into one text; a time range is cut to its start.
    fun whenOf(date: FieldDifference?, time: FieldDifference?, pick: (FieldDifference) -> String): String =
        listOfNotNull(date?.let(pick), time?.let { pick(it).substringBefore(" – ") }).joinToString(", ")

    // A field name that repeats keeps only its last difference.
    val byField = differences.associateBy { it.field }
    val whenDiff = byField["Date"] ?: byField["Time"]
    // Without Date or Time the first difference stands in. Date Mon→Tue with Time "9:00 –
    // 10:00"→"11:00 – 12:00" gives "Mon, 9:00" → "Tue, 11:00".
    val (ours, theirs) = if (byField["Date"] == null && byField["Time"] == null) {
        differences.first().let { it.ours to it.theirs }
    } else {
        whenOf(byField["Date"], byField["Time"]) { it.ours } to
            whenOf(byField["Date"], byField["Time"]) { it.theirs }
    }
    val handled = if (whenDiff == null) setOf(differences.first().field) else setOf("Date", "Time")
    val rest = differences.filterNot { it.field in handled }.map { it.field.lowercase() }
    // Three other fields read " · new location, title and notes".
    val restNote = when {
        rest.isEmpty() -> ""
        rest.size == 1 -> " · new ${rest.single()}"
        else -> " · new ${rest.dropLast(1).joinToString(", ")} and ${rest.last()}"
    }
    return listOfNotNull(
        TextPart(ours, true), TextPart(ARROW),
        TextPart(theirs), restNote.takeIf { it.isNotEmpty() }?.let { TextPart(it) },
    )
}
