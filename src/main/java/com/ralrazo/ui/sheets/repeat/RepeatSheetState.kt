/*
 * Holds, as one immutable value, every field a repeat sheet reads: the chosen mode, pattern and
 * exception lists, smart-input fields, start and end settings, composer editing state and cadence
 * inputs. Nothing here computes, so callers build each new state with the generated copy function,
 * and data-class equality compares every field.
 */
package com.ralrazo.ui.sheets.repeat

import kotlinx.datetime.LocalDate

/**
 * Two separate RepeatMode fields, mode and repeatMode, both default to SMART, and nothing here
 * keeps them in step. The ends count and amount default to 10 and 7, while repeatEveryTxt holds
 * its 7 as text.
 */
data class RepeatSheetState(
    val mode: RepeatMode = RepeatMode.SMART,
    val patterns: List<Pattern> = emptyList(),
    val exceptions: List<Exception> = emptyList(),
    val limitMonths: List<Int> = emptyList(),
    val smartInput: String = "",
    val smartDsl: String = "",
    val smartText: List<String> = emptyList(),
    val smartError: Boolean = false,
    val smartShortMonthPrompt: SmartShortMonthPrompt? = null,
    val startDate: LocalDate? = null,
    val showStartDatePicker: Boolean = false,
    val manualDsl: String = "",
    // Ends section
    val endsMode: EndsMode = EndsMode.NEVER,
    val endsDate: LocalDate? = null,
    val endsCount: Int = 10,
    val endsForAmount: Int = 7,
    val endsForUnit: String = "Day",
    val endsInRule: Boolean = false,
    val showEndsDatePicker: Boolean = false,
    val showCalendarPreview: Boolean = false,
    // Composer sheet state
    val showComposerPicker: Boolean = false,
    val composerKind: String = "",
    val selectedComposerType: ComposerType? = null,
    val composerSeedDsl: String? = null,
    val editingPatternIndex: Int? = null,
    val editingExceptionIndex: Int? = null,
    val rawDslOverride: String? = null,
    val editingRawDsl: Boolean = false,
    val oneRule: Boolean = false,
    val composerDraft: Pattern? = null,
    val manualSeed: ManualSeed? = null,
    // Cadence section
    val repeatEveryTxt: String = "7",
    val repeatEveryUnit: String = "Day",
    val repeatMode: RepeatMode = RepeatMode.SMART,
    val weeklyDays: List<DayOfWeek> = emptyList(),
    val monthlyPatternType: MonthlyPatternType = MonthlyPatternType.DAY_OF_MONTH,
    val ordinalSelections: Map<MonthlyOrdinalMode, OrdinalSelection> = emptyMap(),
    val monthlyDay: Int = 1,
    val monthsPattern: String = "",
)
