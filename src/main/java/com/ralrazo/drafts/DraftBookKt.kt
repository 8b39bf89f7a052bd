@file:JvmName("DraftBookKt")

package com.ralrazo.drafts

/** What a draft is called when nothing titled it. */
const val UntitledDraftTitle = "Untitled Event"

/**
 * The one line a draft reads as: its kind, its summary, and how fresh it is.
 *
 * Missing parts are dropped before joining, so a row never needs a branch for whichever part is absent.
 */
fun draftStatusLine(draft: StoredDraft, nowMillis: Long): String = listOfNotNull(
  DraftKind.of(draft.kind)?.label,
  draft.summary.ifBlank { null },
  editedAgo(draft.updatedAtEpochMillis, nowMillis),
).joinToString(" · ")

/**
 * A draft's age in words.
 *
 * Reads in whole minutes and steps up through hours, days and weeks; past a month it only says
 * "Over a month ago".
 */
fun editedAgo(thenMillis: Long, nowMillis: Long): String {
  // A timestamp ahead of the clock counts as zero elapsed and reads "Just now".
  val elapsed = (nowMillis - thenMillis).coerceAtLeast(0)
  val minutes = elapsed / 60_000
  val hours = minutes / 60
  val days = hours / 24
  return when {
    minutes < 1 -> "Just now"
    hours < 1 -> "$minutes minute${if (minutes == 1L) "" else "s"} ago"
    days < 1 -> "$hours hour${if (hours == 1L) "" else "s"} ago"
    days < 2 -> "Yesterday"
    days < 7 -> "$days days ago"
    days < 14 -> "Last week"
    // Here days are 14 to 30, so this gives 2 to 4 weeks; for example, 20 days / 7 = "2 weeks
    // ago".
    days < 31 -> "${days / 7} weeks ago"
    else -> "Over a month ago"
  }
}

/** The detail of a collapsed drafts row: the lead draft and how many more there are. */
fun draftsMoreDetail(drafts: List<StoredDraft>): String {
  // An empty list gets this fixed text and never reaches the count below.
  val lead = drafts.firstOrNull() ?: return "Nothing unfinished"
  val name = lead.title.ifBlank { UntitledDraftTitle }
  // For example, three drafts read "Lead and 2 more unfinished".
  return if (drafts.size == 1) "$name, unfinished"
  else "$name and ${drafts.size - 1} more unfinished"
}
