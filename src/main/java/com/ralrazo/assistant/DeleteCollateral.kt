package com.ralrazo.assistant

/**
 * Other items a series deletion would affect: its variants and its inner events.
 */
internal class DeleteCollateral(
    val variants: List<String>,
    val innerEvents: List<String>,
)
