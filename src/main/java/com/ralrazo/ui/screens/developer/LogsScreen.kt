/*
 * Renders the developer log viewer as either a full-screen record list or the detail of one
 * selected record, both driven by a single remembered LogsScreenState that every composable here
 * reads and writes. The viewer host comes from a composition local and supplies the record stream,
 * sharing, clearing and orientation requests. A query change restarts the host subscription, and
 * incoming records flow into the state. The app bar, filter row, table and clear dialog all render
 * from that same state. Setting selectedRecord swaps the list for the detail screen, and setting
 * confirmingClear shows the clear dialog.
 */
package com.ralrazo.ui.screens.developer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.PlatformBackHandler
import com.ralrazo.logger.viewer.LocalLogsViewerHost
import com.ralrazo.logger.viewer.LogsScreenState
import com.ralrazo.logger.viewer.buildShareText
import com.ralrazo.ui.adaptive.TextButton
import com.ralrazo.ui.adaptive.clickable

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlin.time.Clock

/**
 * The Logs viewer as a full screen. Owns a [LogsScreenState], collects the
 * host's observe list into it, requests landscape while shown, and routes
 * Back from an open record to the list.
 */
@Composable
fun LogsScreen(onBack: () -> Unit) {
    // Without a host in composition the screen emits nothing at all, so neither the landscape
    // request nor the back handler below is registered.
    val host = LocalLogsViewerHost.current ?: return
    val colors = LocalCalendarColors.current
    // remember keeps one state across recompositions, and the clock is passed as a lambda so the
    // state reads the current time only when it calls it.
    val screen = remember { LogsScreenState(nowEpochMillis = { Clock.System.now().toEpochMilliseconds() }) }

    // Keyed on Unit, so landscape is requested once on entry and released once on leaving
    // composition. Because this sits before the detail early return, landscape stays requested
    // while a record is open.
    DisposableEffect(Unit) {
        host.requestLandscape(true)
        onDispose { host.requestLandscape(false) }
    }

    // Re-subscribe from scratch whenever the filter snapshot changes.
    LaunchedEffect(screen.query) {
        // Runs before the new subscription starts, so it always precedes any records delivered for
        // the new query.
        screen.onQueryChanged()
        // collectLatest abandons an unfinished onRecords call when a newer list arrives, and the
        // whole collection is cancelled when the query key changes.
        host.observe(screen.query).collectLatest { screen.onRecords(it) }
    }

    // Back from an open record returns to the list.
    val openDetail = screen.selectedRecord
    // Enabled only while a record is open, so this handler intercepts Back only in that case.
    PlatformBackHandler(enabled = openDetail != null) { screen.selectedRecord = null }

    // The detail view replaces the whole list, but the effects above stay active, so records keep
    // flowing into the state while it is shown.
    if (openDetail != null) {
        LogRecordDetailScreen(
            record = openDetail,
            onBack = { screen.selectedRecord = null },
            onShare = { host.shareText(it) },
        )
        return
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.bg)) {
        // The share text is built at tap time from the displayed records and visible columns, so
        // it matches what the table shows at that moment.
        LogsAppBar(
            screen = screen,
            onBack = onBack,
            onShare = { host.shareText(buildShareText(screen.displayed, screen.visibleColumns, ::formatLogTime)) },
        )
        LogsFilterRow(screen)
        LogsTable(screen)
    }

    // Placed after the Column; it renders nothing unless confirmingClear is set.
    ClearLogsDialog(screen)
}

@Composable
private fun LogsAppBar(screen: LogsScreenState, onBack: () -> Unit, onShare: () -> Unit) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "‹ More",
            modifier = Modifier.clickable(onClick = onBack).padding(4.dp),
            color = colors.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
        )
        Text(
            text = "Logs",
            color = colors.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = headerFont,
        )
        LivePill(screen)
        Spacer(Modifier.weight(1f))
        ColumnsButton(screen)
        ActionButton("Share", onShare)
        // Only opens the confirmation, and the actual deletion runs from ClearLogsDialog.
        ActionButton("Clear") { screen.confirmingClear = true }
    }
}

/** "LIVE" / "N new" pill; tapping releases pending logs immediately. */
@Composable
private fun LivePill(screen: LogsScreenState) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // Example: with 3 pending the pill reads "3 new" and is tappable, while with 0 it reads "LIVE"
    // and clicking is disabled.
    val pending = screen.pendingCount
    Text(
        text = if (pending == 0) "LIVE" else "$pending new",
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(colors.accentBg)
            .clickable(enabled = pending > 0) { screen.releasePending() }
            .padding(horizontal = 9.dp, vertical = 3.dp),
        color = colors.accent,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = inter,
    )
}

/**
 * clickable comes before padding in the chain, so the padded area is part of the tap target.
 */
@Composable
private fun ActionButton(label: String, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(colors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 6.dp),
        color = colors.muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = inter,
    )
}

/**
 * Dismissing, Cancel and Clear each reset confirmingClear, so every exit path closes the dialog.
 */
@Composable
private fun ClearLogsDialog(screen: LogsScreenState) {
    // The scope is remembered before the dialog's early returns, so it outlives the dialog and a
    // clear started from it is not cancelled when the dialog closes.
    val scope = rememberCoroutineScope()
    if (!screen.confirmingClear) return
    // With no host, nothing is shown even though confirmingClear stays true.
    val host = LocalLogsViewerHost.current ?: return
    val inter = LocalBodyFontFamily.current
    DisableSelection {
        // The confirm handler launches clearAll and closes the dialog immediately, without waiting
        // for the clear to finish.
        AlertDialog(
            onDismissRequest = { screen.confirmingClear = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { host.clearAll() }
                    screen.confirmingClear = false
                }) { Text("Clear", fontFamily = inter) }
            },
            dismissButton = {
                TextButton(onClick = { screen.confirmingClear = false }) {
                    Text("Cancel", fontFamily = inter)
                }
            },
            title = { Text("Clear all logs?", fontFamily = inter) },
            text = {
                Text(
                    "Every record is deleted, not just the filtered view. New logs keep arriving.",
                    fontFamily = inter,
                )
            },
        )
    }
}
