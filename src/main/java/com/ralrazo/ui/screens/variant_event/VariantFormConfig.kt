package com.ralrazo.ui.screens.variant_event

import androidx.compose.runtime.Composable

/**
 * Per-context configuration for the variant form: its labels, whether it
 * shows as a full-screen page or a sheet, and which sections it shows.
 *
 *  - PAGE ([forShift], [forGroupShift]) — a full-screen flow. With
 *    [headerSlot] + [finishAction] it becomes the group flow, with the
 *    "finish" button beside the save.
 *  - SHEET ([forVariant], [forOneDayOfShift]) — the compact modal.
 */
data class VariantFormConfig(
    val submitLabel: String = "Save Variant",
    val cancelLabel: String = "Cancel",
    /** Form subject — "Variant" on the default config, "Shift" on the shift configs. */
    val noun: String = "Variant",
    /** Hint shown under a blocked save. */
    val blockedHint: String = "Give the variant a name to save it.",
    /** Full-screen page presentation instead of a sheet. */
    val asPage: Boolean = false,
    /** Top-bar content. Null = default top bar. */
    val headerSlot: (@Composable () -> Unit)? = null,
    /** Finish button beside the save — the group flow. */
    val finishAction: VariantFormAction? = null,
    /** Group flow: when set, the top bar's back arrow steps to the
     *  previous group in the flow instead of exiting the page. */
    val backAction: VariantFormAction? = null,
    /** Group flow: an extra button beside the save. */
    val extraAction: VariantFormAction? = null,
    /** Content for the page banner title, replacing the name field. */
    val titleSlot: (@Composable () -> Unit)? = null,
    /** Name field — hidden when the page banner has a [titleSlot]. */
    val showNameField: Boolean = true,
    /** Starts On switch. */
    val showStartsOn: Boolean = true,
    /** Colour pickers. */
    val showColourSection: Boolean = true,
    /** Page only: pick the dates on a calendar step before Details. */
    val datesOnCalendarStep: Boolean = false,
    /** Repeat switch — a single day is its own repeat, so single-day edits hide it. */
    val showRepeat: Boolean = true,
    /** Footnote naming the series a single-shift edit belongs to. */
    val inheritedFrom: InheritedFrom? = null
) {
    /**
     * These factories are the intended entry points; each fixes a set of fields that must stay
     * consistent. forGroupShift derives showNameField from titleSlot, so exactly one of the name
     * field or the banner title row is shown: passing a titleSlot hides the field, passing null
     * shows it. It also turns off Starts On and the colour pickers, but leaves Repeat on.
     * forOneDayOfShift keeps the sheet presentation and the default "Save Variant" and "Variant"
     * labels, changing only the hidden sections and the footnote. forShift words blockedHint with
     * the same verb as submitLabel, "save" when editing and "add" otherwise, so changing one label
     * means changing the other. Because headerSlot and titleSlot are lambdas, two group configs
     * built from different lambda instances are never equal as data classes.
     */
    companion object {
        /** Variant add / edit — the shared default. */
        fun forVariant(): VariantFormConfig = VariantFormConfig()

        /** Editing one day of a shift: no Starts On, never repeats. */
        fun forOneDayOfShift(shiftTitle: String, rotaTitle: String?) = VariantFormConfig(
            showStartsOn = false,
            inheritedFrom = InheritedFrom(shiftTitle, rotaTitle),
            showRepeat = false
        )

        /** Shift add / edit page. */
        fun forShift(isEditing: Boolean) = VariantFormConfig(
            submitLabel = if (isEditing) "Save Shift" else "Add Shift",
            noun = "Shift",
            blockedHint = if (isEditing) "Give the shift a name to save it."
                          else "Give the shift a name to add it.",
            asPage = true
        )

        /**
         * The variant-rota group flow — a full-screen page with a custom
         * header, the finish action beside the save, and dates picked on
         * the calendar step. [titleSlot] swaps the name field for the
         * banner's title row.
         */
        fun forGroupShift(
            headerSlot: @Composable () -> Unit,
            finishAction: VariantFormAction,
            submitLabel: String = "Add another",
            /** Banner title row. Null = the name field is shown. */
            titleSlot: (@Composable () -> Unit)? = null,
            /** Steps back a stage at a time. */
            backAction: VariantFormAction? = null,
            /** A second button beside the save. */
            extraAction: VariantFormAction? = null
        ) = VariantFormConfig(
            submitLabel = submitLabel,
            noun = "Shift",
            blockedHint = "Give the shift a name to add it.",
            asPage = true,
            headerSlot = headerSlot,
            finishAction = finishAction,
            backAction = backAction,
            extraAction = extraAction,
            titleSlot = titleSlot,
            showNameField = titleSlot == null,
            showStartsOn = false,
            showColourSection = false,
            datesOnCalendarStep = true
        )
    }
}
