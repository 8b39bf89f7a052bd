package com.ralrazo.ui.screens.base_event.share

import androidx.compose.ui.unit.dp
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.SharedEvent

/**
 * The view/search/filter/sort pipeline over the invited list.
 *
 * Every guest's status is read on [forDate] via [inviteStatusOn], both for the
 * [filter] and for the Reply column ordering. A non-empty [query] keeps only guests
 * whose name, plus-one names, field values or reference contain it, ignoring case.
 */
fun workspaceGuests(
  shared: SharedEvent,
  query: String,
  filter: GuestFilter,
  sort: GuestSort,
  forDate: String? = null,
): List<Invite> {
  // The query is trimmed and lowercased once, so a blank query keeps every guest that passes the
  // filter.
  val q = query.trim().lowercase()
  val shown =
    shared.invites
      .filter { invite ->
        val stateOn = inviteStatusOn(invite, forDate)
        val matchesFilter = when (filter) {
          GuestFilter.Everyone -> true
          GuestFilter.Going -> stateOn == InviteStatus.Going
          GuestFilter.NotReplied -> stateOn == InviteStatus.NotReplied
          GuestFilter.CantMakeIt -> stateOn == InviteStatus.CantMakeIt
          GuestFilter.NotSent -> stateOn == InviteStatus.NotSent
        }
        matchesFilter &&
          (q.isEmpty() || searchable(invite).any { it.lowercase().contains(q) })
      }
  // A status not in this list gets index -1 from indexOf and sorts ahead of Going.
  val replyRank = listOf(InviteStatus.Going, InviteStatus.NotReplied, InviteStatus.CantMakeIt, InviteStatus.NotSent)
  val byName = compareBy<Invite> { it.name.lowercase() }
  val ordering: Comparator<Invite> = when (sort.column) {
    "Guest" -> byName
    "Reply" -> compareBy<Invite> { replyRank.indexOf(inviteStatusOn(it, forDate)) }.then(byName)
    "Ticket Code" -> compareBy<Invite>(
      { it.places.mapNotNull { p -> p.ticketNumber.toIntOrNull() }.minOrNull() ?: Int.MAX_VALUE },
      { numberFirst(it.values[SharedEventFormat.SUB_CODE_FIELD]) },
    ).then(byName)
    // Any other column sorts by the guest's value for that column: filled first, numbers in numeric order.
    else -> compareBy<Invite>({ it.values[sort.column].isNullOrBlank() }, { numberFirst(it.values[sort.column]) }, { it.values[sort.column].orEmpty().lowercase() })
      .then(byName)
  }
  // Reversing flips the whole chain, name tie-break included, so descending sorts guests Z to A
  // within each group.
  return shown.sortedWith(if (sort.descending) ordering.reversed() else ordering)
}

private fun searchable(invite: Invite): List<String> =
  buildList {
    add(invite.name)
    // Places with no guest add nothing to search.
    invite.places.forEach { place -> place.guest?.name?.let { add(it) } }
    addAll(invite.values.values)
    invite.reference?.let { add(it) }
  }

/** Numeric-first ordering for place numbers: "10" sorts after "9", not between "1" and "2". */
private fun numberFirst(value: String?): Long {
  // Only leading digits count, so "12b" ranks as 12. Text with no leading digits, or digits too
  // long for a Long, ranks as Long.MAX_VALUE, after every number.
  val digits = value?.trim()?.takeWhile { it.isDigit() }
  return digits?.toLongOrNull() ?: Long.MAX_VALUE
}

/** Guest names pasted in bulk add, one per line, tab-delimited leading cell allowed. */
fun namesFromPaste(text: String): List<String> =
  text.lines().map { line -> line.substringBefore('\t').trim().trim(',').trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }

private val REPLY_W = 128.dp
private val PLACES_W = 170.dp
private val DETAIL_W = 92.dp
private val CODE_W = 118.dp
private val ACTIONS_W = 176.dp
