package com.ralrazo.ui.sheets.repeat

/**
 * A plain every-N cadence as the repeat sheet keeps it: the step, the weekly days and the monthly
 * pattern. [everyUnit] uses the same unit names as the ends section ("Day", "Week", ...).
 */
data class CadenceSettings(
    val everyAmount: Int,
    val everyUnit: String,
    val mode: RepeatMode,
    val weekdays: Set<DayOfWeek>,
    val monthlyPatternType: MonthlyPatternType,
    val ordinalSelections: Set<OrdinalPattern>,
    val dayOfMonth: Int,
    val monthsPattern: String,
) {
    /**
     * The ordinal pattern only stands when some selection marks a first or last day; with none
     * marked the month falls back to [dayOfMonth].
     */
    val normalizedMonthlyPatternType: MonthlyPatternType
        get() = if (monthlyPatternType == MonthlyPatternType.ORDINAL &&
            ordinalSelections.none { it.isFirst || it.isLast }
        ) {
            MonthlyPatternType.DAY_OF_MONTH
        } else {
            monthlyPatternType
        }
}

/** How a monthly cadence names its day: a date in the month, or a first or last day. */
enum class MonthlyPatternType { DAY_OF_MONTH, ORDINAL }

/** What a first or last counts: any day of the month, or one weekday of it. */
enum class MonthlyOrdinalMode { DAY, WEEKDAY }

/** One ordinal choice in the settings: first and/or last [weekday] (or day, in [MonthlyOrdinalMode.DAY]). */
data class OrdinalPattern(
    val mode: MonthlyOrdinalMode,
    val weekday: DayOfWeek,
    val isFirst: Boolean,
    val isLast: Boolean,
)

/** The sheet's own copy of an ordinal choice; the weekday is kept as its [DayOfWeek.code]. */
data class OrdinalSelection(
    val weekday: Int = DayOfWeek.MONDAY.code,
    val isFirst: Boolean = false,
    val isLast: Boolean = false,
) {
    constructor(weekday: DayOfWeek, isFirst: Boolean, isLast: Boolean) : this(weekday.code, isFirst, isLast)
}

/** Weekdays by code, 1 for Monday to 7 for Sunday; [sortOrder] is the week order from Monday. */
enum class DayOfWeek(val code: Int) {
    MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6), SUNDAY(7);

    val sortOrder: Int get() = ordinal

    companion object {
        /** An unknown code throws. */
        fun fromCode(code: Int): DayOfWeek = entries.first { it.code == code }
    }
}
