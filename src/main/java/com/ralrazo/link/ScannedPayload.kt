package com.ralrazo.link

/** Something recognised in a scanned code, with what the scan sheet says about it. */
interface ScannedPayload {
    val outcome: ScanOutcome
}

/** What the scan sheet says about a recognised code, and what it offers to do. */
data class ScanOutcome(
    val icon: ScanIcon,
    val title: String,
    val what: String,
    val consequenceIcon: ScanIcon,
    val consequence: String,
    /** The button that acts on it; null when the sheet only closes. */
    val confirm: String? = null,
)

/** The icons a scan sheet shows. */
enum class ScanIcon { COMPUTER, PERSON_ADD, MAIL, INFO, WIFI, SCHEDULE }
