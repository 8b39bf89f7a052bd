package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.ralrazo.data.describeRule
import com.ralrazo.lightSandColors
import kotlinx.datetime.LocalDate

/**
 * Preview of [UnseenReferenceSheetContent] filled with the sample references from
 * [previewRefs], on the light sand background.
 */
@Composable
@Preview(showSystemUi = true, showBackground = true)
private fun UnseenReferenceSheetContentLatentPreview() {
    // Filling the screen lets the sand background cover the whole preview, with the sheet pinned
    // top-start as it would open.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(lightSandColors.bg), contentAlignment = Alignment.TopStart) {
        // The real describeRule builds the rule text; the save and change callbacks do nothing
        // here.
        UnseenReferenceSheetContent(
            refs = previewRefs(),
            ruleToNL = { rule: String, from: LocalDate -> describeRule(rule, from) },
            onSaveAnyway = { },
            onChangeRule = { },
        )
    }
}
