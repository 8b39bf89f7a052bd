/*
 * Enumerates nine kinds of event history entry: three for the event itself and six for its alert.
 */
package com.ralrazo.history

enum class EventHistoryKind {
    CREATED,
    EDITED,
    DELETED,
    ALERT_SCHEDULED,
    ALERT_FIRED,
    ALERT_DISMISSED,
    ALERT_SNOOZED,
    ALERT_DEFERRED,
    ALERT_COMPLETED,
}
