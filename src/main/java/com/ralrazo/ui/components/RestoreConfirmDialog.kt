package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.ralrazo.LocalCalendarColors
import com.ralrazo.backup.RestoreLoss
import com.ralrazo.lightSandColors
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The confirmation shown before a backup replaces everything on this phone.
 *
 * The dialog names the backup by date and says what will be lost by restoring it.
 *
 * @param backupMadeAtEpochMillis when the backup was made, so the copy is named by date
 * @param loss what will be lost by restoring. Null means it could not be measured, and the
 *   dialog says so rather than inventing a number.
 * @param onRestore confirms the restore
 * @param onDismiss backs out untouched
 */
@Composable
fun RestoreConfirmDialog(
    backupMadeAtEpochMillis: Long,
    loss: RestoreLoss?,
    onRestore: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The caption is dropped only when the loss was measured as nothing. An unknown loss still
    // warns that it cannot be undone.
    ScopeDialog(
        title = RestoreConfirmText.TITLE,
        body = buildAnnotatedString {
            // buildAnnotatedString runs inline during composition, so the composition local can be
            // read here.
            val colors = LocalCalendarColors.current
            val teal = SpanStyle(color = colors.accent, fontWeight = FontWeight.Bold)
            val bold = SpanStyle(fontWeight = FontWeight.Bold)
            append(RestoreConfirmText.BACKUP_FROM)
            withStyle(teal) { append(backupDateLabel(backupMadeAtEpochMillis)) }
            append(RestoreConfirmText.REPLACES_EVERYTHING)

            if (loss == null) {
                // The loss could not be measured: say plainly that it cannot be counted,
                // rather than inventing a number.
                append(RestoreConfirmText.UNKNOWN_LOSS)
            } else if (loss.isNothing) {
                append(RestoreConfirmText.NOTHING_LOST)
            } else {
                // The measured counts, so a number is never invented.
                append(RestoreConfirmText.LOSS_START)
                // Only nonzero counts come back. For added = 7, changed = 4 this reads "The 7
                // events added and 4 changed since then will be lost.", with the numbers in bold.
                RestoreConfirmText.lossParts(loss).forEachIndexed { i, (count, label) ->
                    if (i > 0) append(RestoreConfirmText.LOSS_AND)
                    withStyle(bold) { append("$count") }
                    append(label)
                }
                append(RestoreConfirmText.LOSS_END)
            }
        },
        primaryLabel = RestoreConfirmText.RESTORE,
        secondaryLabel = null,
        onPrimary = onRestore,
        onSecondary = remember { {} },
        onDismiss = onDismiss,
        detail = if (loss != null && loss.isNothing) null else RestoreConfirmText.CANNOT_UNDO,
        primaryColour = LocalCalendarColors.current.danger,
    )
}

/** The backup's date as something a person can read: "Mon 11 May 2026". */
fun backupDateLabel(epochMillis: Long): String {
    // This uses the device's current time zone, so the same backup can show a different day after
    // the zone changes.
    val d = Instant.fromEpochMilliseconds(epochMillis)
        .toLocalDateTime(TimeZone.currentSystemDefault()).date
    // Enum names are English whatever the locale: MONDAY becomes "Mon" and NOVEMBER becomes "Nov".
    val weekday = d.dayOfWeek.name.lowercase()
        .replaceFirstChar { it.uppercase() }.take(3)
    val month = d.month.name.lowercase()
        .replaceFirstChar { it.uppercase() }.take(3)
    // The day of the month is not zero-padded, so the fifth shows as "5".
    return "$weekday ${d.dayOfMonth} $month ${d.year}"
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun RestoreConfirmDialog_Preview() {
    // The dialog reads LocalCalendarColors, so the preview has to provide a palette.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        RestoreConfirmDialog(
            backupMadeAtEpochMillis = 1_700_000_000_000,
            loss = RestoreLoss(added = 7, changed = 4),
            onRestore = {},
            onDismiss = {},
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun RestoreConfirmDialog_NothingLost_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        RestoreConfirmDialog(
            backupMadeAtEpochMillis = 1_700_000_000_000,
            loss = RestoreLoss(added = 0, changed = 0),
            onRestore = {},
            onDismiss = {},
        )
    }
}
