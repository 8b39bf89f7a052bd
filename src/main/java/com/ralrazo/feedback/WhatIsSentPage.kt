/*
 * Shows the exact text of a BuiltReport, either its report or its logs, chosen with a two-option
 * pill that sets a remembered showLogs flag. The chosen string goes to FileText, which draws it in
 * a bordered monospace box that can be selected and scrolled sideways, while the whole page
 * scrolls vertically. Going back and opening the page about hidden words are left to the caller
 * through callbacks.
 */
package com.ralrazo.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.MoreScreenHeader
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import com.ralrazo.ui.components.moreScreenGutter

/**
 * Lets you scroll the exact content of the report and log files that will be sent,
 * with a Report/Logs switcher so you can read and copy either one.
 */
@Composable
fun WhatIsSentPage(
    report: BuiltReport?,
    onBack: () -> Unit,
    onHowWordsAreHidden: () -> Unit,
    /** Open directly on the logs tab. */
    startOnLogs: Boolean = false,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    /** Whether the logs tab is shown. Defaults to report; opens on logs if that's what was asked for. */
    var showLogs by remember { mutableStateOf(startOnLogs) }

    // While report is null, this placeholder shows on both tabs; otherwise showLogs picks it.logs
    // or it.report.
    val body = report?.let { if (showLogs) it.logs else it.report } ?: "Putting the report together."

    // The outer vertical scroll lets FileText grow to the full height of its text, so the text box
    // only needs its own horizontal scroll.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = moreScreenGutter),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        MoreScreenHeader("What Is Sent", onBack, titleSize = 30.sp)

        Text(
            "Everything in the zip, word for word.",
            color = colors.muted,
            fontSize = 14.sp,
            fontFamily = inter,
        )

        // Report / Logs switcher.
        val tabs = listOf("Report", "Logs (${report?.logCount ?: 0})")
        // The logs label shows logCount, or 0 while report is null. Index 1 means logs and any
        // other index means report, so tapping "Logs (3)" sets showLogs to true and recomposes
        // body with it.logs.
        SegmentedPill(
            options = tabs,
            selectedIndex = if (showLogs) 1 else 0,
            onSelectionChange = { showLogs = it == 1 },
            size = SegmentedPillSize.Compact,
        )

        FileText(body)

        // Because clickable comes before padding in the chain, the tap area includes the 8dp of
        // vertical padding.
        Text(
            "How Your Words Are Hidden",
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onHowWordsAreHidden)
                .padding(vertical = 8.dp),
            color = colors.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
            textAlign = TextAlign.Center,
        )

        // Adds 16dp of room below the link, on top of the 12dp column spacing.
        Spacer(Modifier.height(16.dp))
    }
}

/** A scrollable, selectable, monospace view of one file's text inside the app. */
@Composable
private fun FileText(text: String) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(10.dp)
    // Background and border come before padding, so they cover the whole box and the text sits
    // 12dp inside the border.
    Box(
        Modifier
            .fillMaxWidth()
            .background(colors.surface2, shape)
            .border(1.dp, colors.border, shape)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        SelectionContainer {
            // Inside horizontalScroll the Text gets unbounded width, so long lines stay unwrapped
            // and scroll sideways instead of breaking.
            Text(
                text,
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                color = colors.text,
                fontSize = 11.sp,
                fontFamily = LocalMonoFontFamily.current,
                lineHeight = 16.sp,
            )
        }
    }
}
