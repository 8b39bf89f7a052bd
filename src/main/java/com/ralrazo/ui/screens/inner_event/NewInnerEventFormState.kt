package com.ralrazo.ui.screens.inner_event

/**
 * The slice of the form that is the user's typed content: the form with its draft and
 * bookkeeping fields reset, so two states can be compared on what the user actually typed.
 */
internal fun NewInnerEventFormState.typedContent(): NewInnerEventFormState = copy(
    relativeSeedMinutes = null,
    seriesText = "",
    hydratedRecurrenceNeedsBroaderEditor = false,
    isEditingSeries = false,
    dirtyDateTime = false,
    dirtyDuration = false,
    dirtyCalendar = false,
    dirtySeries = false,
    dirtyReminder = false,
    dirtyColor = false,
    dirtyCategory = false,
    dirtyAttendees = false,
    dirtyAnchor = false,
    acceptedInviteCalendar = false,
    acceptedInviteEditable = false,
    inviteSnapshotApplied = false,
    recurrenceUnlocatable = false,
    isEditingAcceptedInvite = false,
)
