package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** What the sender chose: the options, the people to invite, and the room on the link for anyone. */
@Serializable
data class InviteChoices(
    val options: ShareOptions,
    val invites: List<InviteDraft>,
    /** How many may reply through the link for anyone; null for no such link. */
    val anyoneCapacity: Int? = null,
)

/** One person to invite, as chosen on the sheet. */
@Serializable
data class InviteDraft(
    val id: String,
    val name: String,
    val values: Map<String, String> = emptyMap(),
    val personalNote: String? = null,
    val ticket: Boolean = false,
    val plusOnes: Int = 0,
)

/** The choices that hold for every invite of an event. */
@Serializable
data class ShareOptions(
    /** The sender's name as the invites show it. */
    val from: String? = null,
    /** The details asked of each person, in order. */
    val details: List<InviteDetail> = emptyList(),
    /** The names of the notes sent with the event (".md" left off). */
    val notesToSend: List<String> = emptyList(),
)

/** One detail kept for each person (a table, a meal), and whether it goes on their ticket. */
@Serializable
data class InviteDetail(
    val name: String,
    val onTicket: Boolean = false,
)

/** How the owner wants the guest list: which rows and columns, in which order, for which date. */
@Serializable
data class GuestListChoices(
    val order: GuestListOrder = GuestListOrder.NAME,
    /** The details to show as columns; null shows them all. */
    val details: List<String>? = null,
    /** The date answers are read for; null reads each answer as a whole. */
    val forDate: String? = null,
    val reply: Boolean = true,
    val notesColumn: Boolean = false,
    val goingOnly: Boolean = false,
    val unnamedPlusOnes: Boolean = true,
    val cantMakeIt: Boolean = true,
    val withoutTicket: Boolean = true,
    /** Blank lines for people who turn up without an invite. */
    val walkInLines: Int = 0,
    /** The files the list is made as. */
    val make: GuestListFiles = GuestListFiles.PDF,
)

/** The orders the guest list can be sorted in. */
@Serializable
enum class GuestListOrder { NAME, TABLE, CODE }

/** The files a guest list can be saved as. */
enum class GuestListFiles { SPREADSHEET, PDF, BOTH }
