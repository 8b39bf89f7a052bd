package com.ralrazo.sharing

/** Owner and member ids that are no longer among the [present] ones. */
fun departedMemberIds(
    eventOwnerIds: Set<String>,
    recordedMemberIds: Set<String>,
    present: Set<String>,
): Set<String> = (eventOwnerIds + recordedMemberIds) - present
