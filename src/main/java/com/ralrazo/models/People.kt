package com.ralrazo.models

/** Someone the user shares a calendar with; [isSelf] marks the user's own entry. */
data class SharingMember(
    val memberId: String,
    val displayName: String,
    val emoji: String = "",
    val isSelf: Boolean = false,
)

/**
 * Whose calendar a partner's item comes from. [isCoDevice] marks another device of this user's own
 * rather than another person.
 */
data class EventOwner(val memberId: String, val displayName: String, val isCoDevice: Boolean = false)

/** Works out who sees an item and how. */
object EventAudienceResolver {
    /** The members a base item is shown to: those listed, or nobody when it lists none. */
    fun effectiveForBase(audience: EventAudience): Set<String> = when (audience) {
        is EventAudience.Members -> audience.memberIds
        EventAudience.Inherit -> emptySet()
    }

    /** The members a child item is shown to: the base's when it inherits, else its own list. */
    fun effectiveForChild(audience: EventAudience, baseAudience: Set<String>): Set<String> = when (audience) {
        is EventAudience.Members -> audience.memberIds
        EventAudience.Inherit -> baseAudience
    }

    /** How the item reaches [person]: in full when in the [audience], as busy time when published so, else not. */
    fun outcomeFor(person: String, audience: Set<String>, publishAsBusy: Boolean): AudienceOutcome = when {
        person in audience -> AudienceOutcome.Visible
        publishAsBusy -> AudienceOutcome.Busy
        else -> AudienceOutcome.Hidden
    }
}
