package com.ralrazo.ui.sheets.repeat

/**
 * Inserts a space before each capital that follows a lowercase letter or digit. "PublicHoliday"
 * becomes "Public Holiday" and "Q3Review" becomes "Q3 Review".
 */
fun categoryDisplayName(category: String): String = category.replace(Regex("([a-z0-9])([A-Z])"), "\$1 \$2")
