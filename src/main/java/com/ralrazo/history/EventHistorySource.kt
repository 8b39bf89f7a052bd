package com.ralrazo.history

/** What made the change. */
enum class EventHistorySource {
    DEVICE,
    PARTNER,
    IMPORT,
    APP,
}
