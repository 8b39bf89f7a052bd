/*
 * Desktop functions that route event-link calls to two holders: LinkedInvites for events this user
 * shares, and LinkedReceived.link for links received from others. Received-link calls use a safe
 * call on link, so with no link set they give null, an empty list or an Offline outcome. The
 * exception is answerEventLink, which throws. Preparing and publishing always throw, while
 * counting, renewal, note privacy and map snapshots return fixed values.
 */
package com.ralrazo.sharing

import com.ralrazo.sharing.eventlink.GuestList
import com.ralrazo.sharing.eventlink.GuestListChoices
import com.ralrazo.sharing.eventlink.GuestListFiles
import com.ralrazo.sharing.eventlink.InviteChoices
import com.ralrazo.sharing.eventlink.PublishedEvent
import com.ralrazo.sharing.eventlink.ReadOutcome
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.sharing.eventlink.SharedEvent

// Event links are only available here while invites are linked.
fun eventLinksAvailable(): Boolean = LinkedInvites.isLinked

fun sharedEventFor(eventId: String): SharedEvent? = LinkedInvites.sharedEventFor(eventId)

fun lastSharedFrom(): String? = LinkedInvites.lastFrom()

suspend fun cancelSharedEvent(eventId: String) {
  LinkedInvites.cancel(eventId)
}

/**
 * Typed Nothing so it can fill any return type, both after an elvis and as a whole function body.
 */
private fun unavailable(): Nothing =
  throw UnsupportedOperationException("Event links are not available on this platform yet")

/**
 * With no received link set, this reports Offline with a null detail instead of throwing.
 */
suspend fun openEventLink(fragment: String): ReadOutcome =
  LinkedReceived.link?.open(fragment) ?: ReadOutcome.Offline(null)

/**
 * Unlike the other received-link calls, this throws UnsupportedOperationException when no link is
 * set, because it must return a non-null ReceivedEvent.
 */
suspend fun answerEventLink(
  fragment: String,
  answer: String,
  name: String?,
  dates: List<String> = emptyList(),
): ReceivedEvent =
  LinkedReceived.link?.answer(fragment, answer, name, dates) ?: unavailable()

/**
 * orEmpty turns a missing link into an empty list.
 */
fun receivedEventLinks(): List<ReceivedEvent> = LinkedReceived.link?.all().orEmpty()

suspend fun refreshEventLinks(): List<Pair<ReceivedEvent, ReadOutcome>> =
  LinkedReceived.link?.refreshAll().orEmpty()

fun saveGuestListChoices(eventId: String, choices: GuestListChoices): SharedEvent? =
  LinkedInvites.saveGuestListChoices(eventId, choices)

fun shareGuestList(list: GuestList, files: GuestListFiles) {
  saveGuestListFiles(list, files)
}

/**
 * Gives false for every event and path.
 */
fun isNotePrivate(eventId: String, path: String): Boolean = false

fun shareText(title: String, text: String) = shareOrCopy(title, text)

/**
 * A null eventId takes the rid off the calendar, and any non-null id puts it on. The id itself is
 * not passed on.
 */
fun putEventLinkOnCalendar(rid: String, eventId: String?) {
  if (eventId == null) LinkedReceived.link?.takeOffCalendar(rid)
  else LinkedReceived.link?.putOnCalendar(rid)
}

fun forgetCancelledDate(rid: String, date: String): ReceivedEvent? =
  LinkedReceived.link?.forgetCancelledDate(rid, date)

suspend fun placeEventLink(fragment: String, slot: Int): String? =
  LinkedReceived.link?.placeLink(fragment, slot)

suspend fun pollEventLinkPlaces(fragment: String): ReceivedEvent? =
  LinkedReceived.link?.pollPlaces(fragment)

suspend fun tellOrganiserForPlace(fragment: String, slot: Int): ReceivedEvent? =
  LinkedReceived.link?.tellOrganiser(fragment, slot)

suspend fun sendPlaceToSomeoneElse(fragment: String, slot: Int): ReceivedEvent? =
  LinkedReceived.link?.sendToSomeoneElse(fragment, slot)

suspend fun setEventLinkTellsOrganiser(fragment: String, on: Boolean): ReceivedEvent? =
  LinkedReceived.link?.setTellOrganiser(fragment, on)

// Counting, sending and lease renewal are not supported on this platform.

fun invitesSentIn(month: String): Int = 0

fun recordInvitesSent(month: String, count: Int) {}

/**
 * Throws for any input.
 */
fun prepareSharedEvent(eventId: String, choices: InviteChoices): SharedEvent = unavailable()

suspend fun publishSharedEvent(
  eventId: String,
  blobs: (SharedEvent) -> Map<String, PublishedEvent>,
  leaseUntil: Long?,
): SharedEvent? = unavailable()

/**
 * Collecting replies and withdrawing still go to LinkedInvites, even though publishing is
 * unavailable here.
 */
suspend fun collectSharedEventReplies(eventId: String): SharedEvent? =
  LinkedInvites.checkReplies(eventId)

suspend fun withdrawSharedEvent(eventId: String) {
  LinkedInvites.withdraw(eventId)
}

/**
 * Always null, so no lease is ever renewed here.
 */
suspend fun renewSharedEventIfDue(eventId: String, leaseUntil: Long?): SharedEvent? = null

/**
 * Always null, so callers must cope with a missing map image.
 */
suspend fun snapshotMapImage(
  lat: Double,
  lon: Double,
  zoom: Double,
  widthPx: Int,
  heightPx: Int,
): MapSnapshotImage? = null
