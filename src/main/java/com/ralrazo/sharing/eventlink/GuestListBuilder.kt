package com.ralrazo.sharing.eventlink

/**
 * Builds a [GuestList] from a shared event. The host is one row and each
 * plus-one place another, ordered and filtered by the owner's choices.
 */
object GuestListBuilder {

    /** Upper bound on the blank walk-in lines the owner can ask for. */
    const val MAX_WALK_IN_LINES = 40

    fun build(
        shared: SharedEvent,
        choices: GuestListChoices,
        title: String,
        whenLine: String,
    ): GuestList {
        // Chosen details keep the shared options' order; a null choice keeps them all.
        val details = shared.options.details
            .map { it.name }
            .let { all -> choices.details?.let { chosen -> all.filter { it in chosen } } ?: all }
        // Each invite's rows stay together, paired with the invite for sorting.
        val rowsByInvite = shared.invites.map { invite -> invite to rowsFor(invite, choices.forDate) }
        val ordered = when (choices.order) {
            GuestListOrder.NAME -> rowsByInvite.sortedBy { (invite, _) ->
                invite.name.lowercase()
            }
            GuestListOrder.TABLE -> rowsByInvite.sortedWith(
                compareBy(
                    { tableNumber(it.first.values["Table"]) },
                    { (it.first.values["Table"] ?: "").lowercase() },
                    { it.first.name.lowercase() },
                ),
            )
            // Invites without a ticket code sort last, then by code, then by name.
            GuestListOrder.CODE -> rowsByInvite.sortedWith(
                compareBy(
                    { getTicketCode(it.first) == null },
                    { getTicketCode(it.first) ?: "" },
                    { it.first.name.lowercase() },
                ),
            )
        }
        // Sorting keys on the invite, so each host and its plus-ones stay adjacent; filtering
        // afterwards can drop a host while keeping its plus-ones.
        val rows = ordered.flatMap { (_, rows) -> rows.filter { keeps(it, choices) } }
        // Guests who answered going through the open link get a blank line each.
        val walkedIn = shared.anyone?.link?.replies.orEmpty()
            .count { it.kind == "answer" && it.answer == "GOING" }
        // The summary counts every row, before the filters are applied.
        val everyone = rowsByInvite.flatMap { it.second }
        // The owner's request is clamped to 0..40 before the open-link guests are added, so 55
        // asked plus 3 going gives 43 lines.
        return GuestList(
            title,
            whenLine,
            details,
            choices.reply,
            choices.notesColumn,
            rows,
            choices.walkInLines.coerceIn(0, MAX_WALK_IN_LINES) + walkedIn,
            GuestListSummary(
                shared.invites.size,
                shared.invites.sumOf { invite -> invite.places.size },
                shared.invites.sumOf { invite -> invite.places.count { it.guest != null } },
                everyone.count { it.reply == GuestReply.GOING },
                everyone.count {
                    // Plus-one rows get a code whenever the host has a ticket, so they count as
                    // ticketed only when going; a host counts on its code alone.
                    it.code != null && (!it.isPlusOne || it.reply == GuestReply.GOING)
                },
                walkedIn,
            ),
        )
    }

    /** A plus-one who said going counts as not coming when the host can't make it on that date. */
    private fun rowsFor(invite: Invite, forDate: String?): List<GuestRow> {
        val own = invite.answerOn(forDate)
        val keptBarcode = getTicketCode(invite)
        val host = GuestRow(
            name = invite.name,
            guestOf = null,
            code = keptBarcode,
            reply = when {
                // An unpublished link reads as not sent whatever answer is stored.
                !invite.link.isPublished -> GuestReply.NOT_SENT
                own == "GOING" -> GuestReply.GOING
                own == "CANT_MAKE_IT" -> GuestReply.CANT_MAKE_IT
                else -> GuestReply.NO_REPLY
            },
            details = invite.values,
        )
        // Only applies when a date is given; with no date, a host's no leaves the plus-ones'
        // answers as they are.
        val hostSaidNo = forDate != null && own == "CANT_MAKE_IT"
        // Plus-one codes are the host's code and slot, e.g. "A7" and slot 2 give "A7-2".
        val plusOnes = invite.places.sortedBy { it.slot }.map { place ->
            GuestRow(
                name = place.guest?.name,
                guestOf = invite.name,
                code = keptBarcode?.let { "$it-${place.slot}" },
                reply = when (place.guest?.answer) {
                    "GOING" ->
                        if (hostSaidNo) GuestReply.CANT_MAKE_IT else GuestReply.GOING
                    "CANT_MAKE_IT" -> GuestReply.CANT_MAKE_IT
                    else -> GuestReply.NO_REPLY
                },
                details = invite.values,
            )
        }
        return listOf(host) + plusOnes
    }

    private fun keeps(row: GuestRow, choices: GuestListChoices): Boolean {
        if (choices.goingOnly && row.reply != GuestReply.GOING) return false
        if (!choices.unnamedPlusOnes && row.isPlusOne && row.name == null) return false
        if (!choices.cantMakeIt && row.reply == GuestReply.CANT_MAKE_IT) return false
        if (!choices.withoutTicket && row.code == null) return false
        return true
    }

    /** The invite's reference when it has a ticket, otherwise null. */
    private fun getTicketCode(invite: Invite): String? = invite.reference?.takeIf { invite.ticket }

    /**
     * The leading number of a table, so that table 10 reads after table 9 rather
     * than between 1 and 2 as it would if compared as text.
     */
    private fun tableNumber(table: String?): Long {
        val digits = (table ?: "").trim().takeWhile { it.isDigit() }
        // A table with no leading digits sorts after every numbered one but before a blank one:
        // "12A" gives 12, "Garden" gives Long.MAX_VALUE - 1, and blank or missing gives
        // Long.MAX_VALUE.
        return digits.toLongOrNull()
            ?: if ((table ?: "").isBlank()) Long.MAX_VALUE else Long.MAX_VALUE - 1
    }
}
