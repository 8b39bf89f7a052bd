package com.ralrazo.feedback

/**
 * The pages of the app that feedback can be about.
 */
object FeedbackPages {

    /** The page names, in a fixed order. */
    val all: List<String> = listOf(
        "Month", "Week", "Day",
        "Events", "New Event", "An Event's Page", "Repeat",
        "Alerts", "Add Details", "Notification History", "Notifications",
        "Drafts",
        "Invites", "Tags", "Saved Places",
        "Calendar Sync", "Share Calendar", "Linked Devices",
        "Data Sources", "Notes & Files",
        "Backup & Restore", "Country", "Settings",
        "Help", "About", "Setup",
    )

    const val SHOWN = 5

    /**
     * The pages containing what the user has typed, ignoring case.
     * Pages that start with it come first; blank input gives every page.
     */
    fun matching(typed: String): List<String> {
        val wanted = typed.trim()
        // Blank input returns every page in the fixed order of all.
        if (wanted.isEmpty()) return all
        // sortedBy is stable and false sorts first, so prefix matches lead and each group keeps
        // the order of all.
        return all
            .filter { it.contains(wanted, ignoreCase = true) }
            .sortedBy { !it.startsWith(wanted, ignoreCase = true) }
    }

    /** Whether the trimmed text names one of the pages, ignoring case. */
    fun isPage(typed: String): Boolean {
        // Trimmed so stray spaces around a typed name still match.
        val named = typed.trim()
        return all.any { it.equals(named, ignoreCase = true) }
    }
}
