package com.ralrazo.sharing.sync.models

import kotlinx.serialization.Serializable

/**
 * The named fields a shared record carries. An event record holds the fields of one series
 * (the root, an inner event or a variant); the other kinds of record name what they are in
 * [RELATION] and use the fields their mapping says.
 */
@Serializable
enum class SharedField {
    TITLE,
    SLUG,
    START_DATE,
    END_DATE,
    SPAN_END_DATE,
    START_ANCHOR,
    END_ANCHOR,
    DSL_RULE,
    QUALIFIER,
    DURATION_MINUTES,
    COLOUR,
    TAGS,
    LOCATION,
    LINKS,
    PHONE_NUMBERS,
    ALL_DAY,
    ITEM_KIND,
    RECURRENCE_ANCHOR,
    OCCURRENCE_LIMIT,
    DO_NOT_INTERRUPT,
    VISIBILITY,
    PUBLISH_AS_BUSY,
    ON_CALENDAR_OF,
    EDITABLE_BY,
    PARENT_ID,
    EXCLUDED_VARIANTS,
    EVENT_RELATION,
    FEED_DATES,
    ALERTS,
    HIDDEN,

    // Fields only a co-device carries (see CoDeviceFields).
    INNER_ANCHOR,
    INNER_OFFSET_DAYS,
    INNER_OFFSET_MINUTES,
    FOLLOWS_BASE_ALERTS,
    DISABLED_DEFAULT_ALERTS,
    DECLARED_TIME,
    DECLARED_END,
    DECLARED_DURATION,

    /** What kind of record this is, for every record that is not an event. */
    RELATION,

    /** The body of a record that is not an event: a tag, settings, an invite, a note… */
    BODY,

    /** Whether a received invite goes on the calendar, and the copies to take away while not. */
    CALENDAR,

    /** The answer to a request. */
    ANSWER,

    /** When the record's subject happened, in epoch milliseconds (a completion, a sighting). */
    AT;

    companion object {
        /** The fields another person may see of a record kept from them: its timing only. */
        private val TIMING = setOf(
            START_DATE, END_DATE, SPAN_END_DATE, START_ANCHOR, END_ANCHOR, DSL_RULE, QUALIFIER,
            DURATION_MINUTES, ALL_DAY, ITEM_KIND, RECURRENCE_ANCHOR, OCCURRENCE_LIMIT, PARENT_ID,
            EXCLUDED_VARIANTS, EVENT_RELATION,
        )

        /** [fields] as a hidden record carries them: the timing only, flagged [HIDDEN]. */
        fun projectHidden(fields: Map<SharedField, SharedValue>): Map<SharedField, SharedValue> =
            fields.filterKeys { it in TIMING } + (HIDDEN to SharedValue.Flag(true))
    }
}
