package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.Composable

/**
 * Per-screen behaviour for the shared event form: how it is labelled and
 * which parts of it are shown.
 */
data class EventFormConfig(
    val submitLabel:           String   = "Create Event",
    val formTitle:             String   = "New Event",
    /** Optional line shown beneath [formTitle]. */
    val formSubtitle:          String?  = null,
    val showRecurrence:          Boolean  = true,
    /** True for the group screens, where start/end times may be left unset. */
    val allowUnsetHours:         Boolean  = false,
    /** When non-null, the form seeds the title field with this value and locks it read-only. */
    val fixedTitle:              String?  = null,
    /** When false, the colour picker is hidden. */
    val showColour:              Boolean  = true,
    /** When false, the "Variants" tile is hidden. */
    val showVariantsTile:        Boolean  = true,
    /** When true, the duration field is laid out ABOVE the start/end row. */
    val durationFirst:           Boolean  = false,
    /** Optional composable slot rendered ABOVE the title field. */
    val headerSlot:              (@Composable () -> Unit)? = null,
) {
    /**
     * forCreate is the plain defaults. forEdit, forVariant and forInnerEvent change only the
     * labels, so they keep recurrence, the colour picker and the Variants tile. Both group
     * factories turn recurrence off and allow unset hours. forEventGroupDefaults goes further: it
     * fixes and locks the title, hides colour and the Variants tile, puts duration first and takes
     * a required header slot. Any field a factory leaves out falls back to the constructor
     * default, so changing a default changes every factory that does not set that field.
     */
    companion object {
        /** Use when creating a new event. */
        fun forCreate() = EventFormConfig()

        /** Use when editing an existing event. */
        fun forEdit() = EventFormConfig(
            submitLabel  = "Save Changes",
            formTitle    = "Edit Event",
        )

        /** Use when creating a variant. */
        fun forVariant() = EventFormConfig(
            submitLabel = "Add Variant",
            formTitle   = "New Variant",
        )

        /** Use when creating an inner event nested inside an existing parent. */
        fun forInnerEvent() = EventFormConfig(
            submitLabel = "Add Inner Event",
            formTitle   = "New Inner Event",
        )

        /**
         * Use when creating a new EventGroup. The form drops the recurrence
         * picker and allows start/end times to be left unset.
         */
        fun forEventGroup() = EventFormConfig(
            submitLabel      = "Continue",
            formTitle        = "New Group",
            formSubtitle     = "Anything you leave blank, each shift will be asked for.",
            showRecurrence   = false,
            allowUnsetHours  = true,
        )

        /**
         * Sets the defaults every shift of a group gets. The title is fixed to
         * [title] and locked read-only; colour and the Variants tile are hidden,
         * and the duration is asked for first.
         */
        fun forEventGroupDefaults(
            title: String,
            headerSlot: @Composable () -> Unit,
        ) = EventFormConfig(
            submitLabel          = "Continue",
            formTitle            = "Set Defaults For All Shifts",
            formSubtitle         = "Anything you set here, every shift gets. Anything you leave, each shift decides for itself.",
            showRecurrence       = false,
            allowUnsetHours      = true,
            fixedTitle           = title,
            showColour           = false,
            showVariantsTile     = false,
            durationFirst        = true,
            headerSlot           = headerSlot,
        )
    }
}
