package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.alarm.AlertPermission
import com.ralrazo.alarm.rememberAlarmOverlayPermission
import com.ralrazo.alarm.rememberExactAlarmPermission
import com.ralrazo.alarm.rememberFullScreenAlarmPermission
import com.ralrazo.alarm.rememberNotificationPermission
import com.ralrazo.ui.adaptive.clickable

/** One event/alarm that can't follow through, with a plain plea and a one-tap fix. */
data class AlertDeliveryProblem(
    /** Title of the centered dialog. */
    val dialogTitle: String,
    /** Plea shown in that dialog. */
    val dialogBody: String,
    /** Inline cue shown under the toggle that chose this delivery. */
    val note: String,
    val onFix: () -> Unit,
)

/**
 * Lists what keeps an alert with the given [delivery] from reaching the user,
 * given the permissions it needs.
 */
fun alertDeliveryProblems(
    delivery: AlertDelivery,
    notifications: AlertPermission,
    exactAlarms: AlertPermission,
    fullScreen: AlertPermission,
    overlay: AlertPermission,
): List<AlertDeliveryProblem> = buildList {
    /**
     * This check must stay first. The full-screen check below relies on isEmpty() to mean that
     * notifications are not blocked, and the dialog shows whatever lands at index 0.
     */
    if (notifications.isApplicable && !notifications.isGranted) add(
        if (delivery == AlertDelivery.Rings) AlertDeliveryProblem(
            note = "Notifications are blocked, so this will ring with nothing on screen to stop it.",
            dialogTitle = "This Alarm Can't Reach You",
            dialogBody = "Notifications are blocked, so it will ring with nothing on screen to stop it.",
            onFix = notifications::request,
        ) else AlertDeliveryProblem(
            note = "Notifications are blocked, so Android will drop this as it fires.",
            dialogTitle = "This Notification Won't Arrive",
            dialogBody = "Notifications are blocked, so Android will drop it as it fires.",
            onFix = notifications::request,
        )
    )
    // A ringing alert that can't take over the screen is only reported when
    // no problem was found before it.
    if (delivery == AlertDelivery.Rings && isEmpty() && cannotTakeOverScreen(fullScreen, overlay)) {
        // Since only the notification check runs before this one, a ringing alert with blocked
        // notifications never also reports full-screen trouble. Exact alarms are checked later, so
        // a ringing alert can list both this problem and the exact-alarm one, with this one first.
        add(
            AlertDeliveryProblem(
                note = "Full-screen alarms are off, so this will ring without waking the screen.",
                dialogTitle = "This Alarm Stays Off Screen",
                dialogBody = "Full-screen alarms are off, so it will ring without waking the screen. " +
                    "You'll have to find it in your notifications to stop it.",
                onFix = fullScreen::request,
            )
        )
    }
    // Without exact alarms the alert can't be set.
    if (exactAlarms.isApplicable && !exactAlarms.isGranted) add(
        if (delivery == AlertDelivery.Rings) AlertDeliveryProblem(
            note = "Exact alarms are off, so this won't ring.",
            dialogTitle = "This Alarm Won't Ring",
            dialogBody = "Exact alarms are off, so Calendite can't set it. Allow them and it rings on time.",
            onFix = exactAlarms::request,
        ) else AlertDeliveryProblem(
            note = "Exact alarms are off, so this won't arrive.",
            dialogTitle = "This Notification Won't Arrive",
            dialogBody = "Exact alarms are off, so Calendite can't set it. Allow them and it arrives on time.",
            onFix = exactAlarms::request,
        )
    )
}

// True when full-screen alarms apply but are denied and the overlay grant is
// missing as well.
private fun cannotTakeOverScreen(fullScreen: AlertPermission, overlay: AlertPermission): Boolean =
    fullScreen.isApplicable && !fullScreen.isGranted && !overlay.isGranted

/**
 * Shows a centered dialog for the first delivery problem until it is dismissed,
 * and below it an inline note with a one-tap fix for each problem.
 *
 * All problems come from [alertDeliveryProblems]; this composable only keeps
 * the dialog's dismissed state and the notes below it.
 */
@Composable
fun AlertDeliveryWarning(delivery: AlertDelivery) {
    // All four permission holders are requested on every composition, whatever the delivery, so
    // the remembered calls keep the same order. The list is rebuilt each time, so the notes follow
    // permission changes once the holders report them.
    val problems = alertDeliveryProblems(
        delivery,
        rememberNotificationPermission(),
        rememberExactAlarmPermission(),
        rememberFullScreenAlarmPermission(),
        rememberAlarmOverlayPermission(),
    )
    // Once dismissed, the dialog stays hidden; the notes below remain.
    var dismissed by rememberSaveable { mutableStateOf(false) }
    // The dialog only ever shows the first problem, so the order in alertDeliveryProblems decides
    // which one it shows. A single dismissed flag covers every problem. After one dismissal no
    // dialog returns, even if a different problem moves to the front. rememberSaveable keeps that
    // flag across configuration changes. An empty list shows no dialog.
    problems.firstOrNull()?.let { problem ->
        if (!dismissed) AlertDeliveryDialog(
            problem = problem,
            // Continuing only hides the dialog; Allow also runs the fix.
            onContinue = { dismissed = true },
            onAllow = { dismissed = true; problem.onFix() },
        )
    }
    // The notes render whether or not the dialog was dismissed, so each fix stays one tap away.
    AlertDeliveryNotes(problems)
}

/** The inline cue under the toggles: one line and fix per problem. */
@Composable
fun AlertDeliveryNotes(problems: List<AlertDeliveryProblem>) {
    // Nothing is composed for an empty list, so no empty spaced column takes up room.
    if (problems.isEmpty()) return
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        problems.forEach { problem ->
            Column(
                modifier = Modifier.padding(start = 2.dp, top = 2.dp, bottom = 2.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = problem.note,
                    color = c.faint,
                    fontSize = 11.5.sp,
                    fontFamily = bodyFont,
                )
                // Tapping here runs the fix directly and leaves the dialog's dismissed state as it
                // is.
                Text(
                    text = "Allow it",
                    color = c.accent,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                    modifier = Modifier.padding(top = 4.dp).clickable(onClick = problem.onFix),
                    textDecoration = TextDecoration.Underline,
                )
            }
        }
    }
}

// The card in a dialog window; dismissing the window counts as Continue.
@Composable
private fun AlertDeliveryDialog(
    problem: AlertDeliveryProblem,
    onContinue: () -> Unit,
    onAllow: () -> Unit,
) {
    // Keeps the dialog's text out of any surrounding text selection.
    DisableSelection {
        // Back presses and taps outside the card go to onContinue, which hides the dialog without
        // running the fix.
        Dialog(onDismissRequest = onContinue) {
            AlertDeliveryDialogCard(problem, onContinue, onAllow)
        }
    }
}

/** The popup card itself, without the window that frames it. */
@Composable
internal fun AlertDeliveryDialogCard(
    problem: AlertDeliveryProblem,
    onContinue: () -> Unit,
    onAllow: () -> Unit,
) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    // Clipping comes before the background so the fill follows the 18.dp corners, and the border
    // reuses that shape so its outline matches.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(c.surface)
            .border(1.dp, c.border, RoundedCornerShape(18.dp))
            .padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = problem.dialogTitle,
            color = c.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = headerFont,
            textAlign = TextAlign.Center,
        )
        Text(
            text = problem.dialogBody,
            color = c.muted,
            fontSize = 13.sp,
            fontFamily = bodyFont,
            textAlign = TextAlign.Center,
            lineHeight = 19.sp,
            modifier = Modifier.padding(top = 10.dp),
        )
        // Both buttons take weight 1f, so they split the row evenly after the 11.dp gap.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Continuing is outlined and marked as not recommended; Allow is
            // filled in accent.
            DeliveryDialogButton(
                label = "Continue",
                filled = false,
                onClick = onContinue,
                modifier = Modifier.weight(1f),
                subLabel = "Not Recommended",
            )
            // Allow hides the dialog before it runs the fix, so the dialog is gone even if the fix
            // opens another screen.
            DeliveryDialogButton(
                label = "Allow",
                filled = true,
                onClick = onAllow,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// A pill-shaped button with a centered label: filled in accent, or outlined
// with a muted label, plus an optional sub-label.
@Composable
private fun DeliveryDialogButton(
    label: String,
    filled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subLabel: String? = null,
) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // A 27.dp corner radius is half the 54.dp height, so the ends form full semicircles, which
    // gives the pill shape.
    val shape = RoundedCornerShape(27.dp)
    Column(
        modifier = modifier
            .height(54.dp)
            .clip(shape)
            .then(
                if (filled) Modifier.background(c.accent)
                else Modifier.border(1.dp, c.border, shape)
            )
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = if (filled) c.onAccent else c.muted,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont,
        )
        // Without a sub-label the label sits alone, centred in the fixed 54.dp height. With one,
        // both lines share that height.
        if (subLabel != null) Text(
            text = subLabel,
            color = c.faint,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont,
            modifier = Modifier.padding(top = 1.dp),
        )
    }
}
