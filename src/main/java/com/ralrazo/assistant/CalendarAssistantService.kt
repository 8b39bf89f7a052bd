package com.ralrazo.assistant

import com.ralrazo.data_classes.Duration
import com.ralrazo.models.EventInstance

import kotlinx.datetime.LocalDate

private const val MINUTES_IN_HOUR = 60
private const val MINUTES_IN_DAY = 24 * MINUTES_IN_HOUR

/**
 * Whether this occurrence may be disclosed: it is not a draft, not busy, and has no owner.
 */
internal fun EventInstance.isDisclosable(): Boolean {
    return !event.draft && !isBusy() && owner == null
}

/**
 * Folds days and hours into minutes, so 1 day, 2 hours and 5 minutes gives 1565.
 */
internal val Duration.totalMinutes: Int
    get() = days * MINUTES_IN_DAY + hours * MINUTES_IN_HOUR + minutes

/**
 * Always whole minutes with an m suffix, so 1 hour 30 minutes gives "90m".
 */
internal val Duration.asRequestString: String
    get() = "${totalMinutes}m"

/**
 * Short description of what deleting with this scope does.
 */
internal fun DeleteScope.gloss(day: LocalDate): String = when (this) {
    DeleteScope.ThisOccurrence -> "just $day, reversible"
    DeleteScope.SeriesKeepingVariants -> "delete it but keep the versions"
    DeleteScope.WholeSeries -> "delete all of it"
    DeleteScope.Cancel -> "delete nothing"
}
