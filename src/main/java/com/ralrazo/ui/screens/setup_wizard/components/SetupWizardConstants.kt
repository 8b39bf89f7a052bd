package com.ralrazo.ui.screens.setup_wizard.components

import androidx.compose.ui.graphics.Color

/** Total number of wizard steps (indices 0..10). */
const val TOTAL_STEPS = 11

/** Step index of the connect accounts page. */
const val CONNECT_ACCOUNTS_STEP = 8

/** Step index of the background sync page. */
const val BACKGROUND_SYNC_STEP = 9

/** Step index of the birthday confirmation page. */
const val CONFIRM_BIRTHDAYS_STEP = 10

/** Teal accent colour. */
val TEAL = Color(0xFF0F766E)

/** Region options. */
val REGIONS = listOf(
    "United Kingdom — England & Wales",
    "United Kingdom — Scotland",
    "United Kingdom — Northern Ireland",
    "Republic of Ireland",
    "United States",
    "Canada",
    "Australia",
    "New Zealand",
    "Germany",
    "France",
    "Spain",
    "Other…"
)

/** Default tags. */
val DEFAULT_TAGS = listOf(
    DefaultTag("Work", "#B45309", true),
    DefaultTag("Health", "#0F766E", true),
    DefaultTag("Personal", "#1D4ED8", true),
    DefaultTag("Social", "#9D174D", false),
    DefaultTag("Other", "#6D28D9", false),
    DefaultTag("Birthdays", "#15803D", true)
)

/** Replaces the ` — ` separator in a region name with ", ". */
fun regionLabel(region: String): String = region.replace(" — ", ", ")
