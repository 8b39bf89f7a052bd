/*
 * Describes each long-form help guide by section heading, title, subtitle and file name, and keeps
 * the fixed catalogue of them in the companion. HelpContent.load walks that catalogue, reads each
 * guide's file from files/help/guides and keys the text by the file field, while readMore picks
 * out the guides whose title appears in a page's read-more text.
 */
package com.ralrazo.help

/** One long-form guide book, as the index lists it. */
data class HelpGuide(
    /** The section the index groups it under. */
    val section: String,
    val title: String,
    val subtitle: String,
    val file: String
) {
    /**
     * The file values must stay distinct, because load builds a map keyed on them and a repeated
     * file would keep only one text. Titles should not sit inside one another, because readMore
     * matches them by case-insensitive contains.
     */
    companion object {
        /**
         * Each guide's section is one of these four labels, shared through the constants so that
         * guides under the same heading carry an identical string.
         */
        const val START_HERE = "START HERE"
        const val EVERYDAY = "EVERYDAY USE"
        const val SHARING = "SHARING AND PRIVACY"
        const val WRONG = "WHEN SOMETHING'S WRONG"

        /** The guides, in the order the index gives them. */
        val all = listOf(
            HelpGuide(START_HERE, "How Calendite Differs", "The ideas the rest is built on", "How_Calendite_Differs.md"),
            HelpGuide(START_HERE, "Getting Started", "Setup, getting around, your first event", "Getting_Started.md"),

            HelpGuide(EVERYDAY, "Calendar Views", "Month, Week and Day", "Calendar_Views.md"),
            HelpGuide(EVERYDAY, "Building Repeats", "The Repeat sheet, and changing single days", "Building_Repeats.md"),
            HelpGuide(EVERYDAY, "Repeating Events", "The rule language, from the beginning", "Repeating_Events.md"),
            HelpGuide(EVERYDAY, "Editing and Deleting", "This occurrence or all of them", "Editing_And_Deleting.md"),
            HelpGuide(EVERYDAY, "Inner and Variant Events", "Events inside events, and one event with several shapes", "Inner_And_Variant_Events.md"),
            HelpGuide(EVERYDAY, "Reminders, Alerts and Alarms", "When it rings and where", "Reminders_And_Alerts.md"),
            HelpGuide(EVERYDAY, "Tags, Colours and Filtering", "Tags, colours and visibility", "Tags_Colours_And_Filtering.md"),
            HelpGuide(EVERYDAY, "Location and Places", "Address search, room and floor", "Location_And_Places.md"),
            HelpGuide(EVERYDAY, "Event Links", "Meetings and links on an event", "Event_Links.md"),
            HelpGuide(EVERYDAY, "Notes and Descriptions", "Markdown notes and where they live", "Notes_And_Descriptions.md"),
            HelpGuide(EVERYDAY, "Data Sources and Feeds", "Dates from the internet that rules can use", "Data_Sources_And_Feeds.md"),

            HelpGuide(SHARING, "Sharing Your Calendar", "Pairing, and what syncs", "Sharing_Your_Calendar.md"),
            HelpGuide(SHARING, "What Leaves Your Device", "Everything the app can send, and when", "What_Leaves_Your_Device.md"),

            HelpGuide(WRONG, "Troubleshooting", "When something isn't behaving", "Troubleshooting.md")
        )
    }
}
