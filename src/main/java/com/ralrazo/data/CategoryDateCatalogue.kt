package com.ralrazo.data

import kotlinx.datetime.LocalDate

/**
 * The interface fixes no order or uniqueness for the returned dates.
 */
interface CategoryDateCatalogue {
    /** Dates grouped by category, then by subcategory. */
    fun allCategoryDates(): Map<String, Map<String, List<LocalDate>>>
}
