package com.ralrazo.ui.components

import com.ralrazo.models.DeltaField

// -----------------------
// Checklist row model
// -----------------------

data class ChecklistRow(
    val field: DeltaField,
    val name: String,
    val dayCount: String,
    val detail: List<PromptPiece>
)
