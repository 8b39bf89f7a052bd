/*
 * Draws the Scan screen entirely from parameters and keeps no state of its own. The permission
 * status picks the lead sentence, the middle content and the buttons. The found and foundOutcome
 * parameters together decide whether the result sheet appears. Every user action goes out through
 * a callback, so nothing changes until the caller recomposes with new values; for example, the
 * sheet stays up until the caller clears found or foundOutcome after onDismissFound. Decoded
 * strings leave through onScanned, and the caller's sawSomethingElse answer recolours the frame
 * and swaps the hint.
 */
package com.ralrazo.ui.screens.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.NoPhotography
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.DarkSandColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.link.ScanIcon
import com.ralrazo.link.ScanOutcome
import com.ralrazo.link.ScannedPayload
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import com.ralrazo.ui.screens.sharing.CameraPermissionStatus
import com.ralrazo.ui.screens.sharing.QrCameraPreview
import com.ralrazo.ui.screens.sharing.SharingLead
import com.ralrazo.ui.screens.sharing.SharingOutcomeMark
import com.ralrazo.ui.screens.sharing.SharingPrimaryButton
import com.ralrazo.ui.screens.sharing.SharingSecondaryButton
import com.ralrazo.ui.sheets.AppBottomSheet
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * "Scan anything" screen: the camera viewfinder (or the permission state in
 * its place), the actions for the current permission status, and a sheet
 * for a recognised code.
 */
@Composable
fun ScanAnythingScreen(
    status: CameraPermissionStatus,
    found: ScannedPayload?,
    sawSomethingElse: Boolean,
    onScanned: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismissFound: () -> Unit,
    onAllowCamera: () -> Unit,
    onOpenSettings: () -> Unit,
    onTypeInstead: () -> Unit,
    // The copy for the recognised code; defaults to the outcome of [found].
    foundOutcome: ScanOutcome? = found?.outcome,
) {
    // The palette comes from LocalCalendarColors, so callers must provide it; PreviewScan shows
    // how, choosing the light or dark scheme.
    val c = LocalCalendarColors.current

    // The background is applied before navigationBarsPadding and padding, so the colour fills the
    // whole screen, including the inset area, while the content is pushed inward.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HelpScreenTopic("screen.scan")
        ScreenHeadingWithHelp(
            modifier = Modifier.padding(bottom = 26.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            Text(text = "Scan")
        }

        Spacer(Modifier.height(12.dp))

        SharingLead(text = leadFor(status))

        // weight(1f) gives this column all the height left after the heading, lead and actions, so
        // the buttons sit at the bottom and the state content is centred in the remaining space.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // There are four statuses but three bodies, because Denied and Unavailable share
            // CameraRefused; leadFor and Actions still tell those two apart.
            when (status) {
                CameraPermissionStatus.Granted -> {
                    Viewfinder(onScanned, sawSomethingElse)
                }

                CameraPermissionStatus.NotRequested -> {
                    PermissionExplanation()
                }

                CameraPermissionStatus.Denied,
                CameraPermissionStatus.Unavailable,
                -> {
                    CameraRefused()
                }
            }
        }

        // The buttons get the same status as the body, so the lead, body and actions always
        // describe one permission state.
        Actions(status, onAllowCamera, onOpenSettings, onTypeInstead)
    }

    // The sheet needs both values, because foundOutcome only defaults to found?.outcome; a caller
    // can pass null to keep the sheet closed while found is set. It is emitted outside the Column,
    // so the screen padding does not apply to it.
    if (found != null && foundOutcome != null) {
        ScanOutcomeSheet(
            copy = foundOutcome,
            onConfirm = onConfirm,
            onDismiss = onDismissFound,
        )
    }
}

/**
 * The lead text is a plain function of the status and has one sentence per value.
 */
private fun leadFor(status: CameraPermissionStatus): String = when (status) {
    CameraPermissionStatus.Granted -> "Point your camera at any Calendite code."
    CameraPermissionStatus.NotRequested -> "Calendite needs your camera to read a code."
    CameraPermissionStatus.Denied -> "Calendite does not have permission to use your camera."
    CameraPermissionStatus.Unavailable -> "This device cannot scan a code."
}

/**
 * As a when expression this must cover every ScanIcon value, so adding a value to ScanIcon will
 * not compile until a branch is added here.
 */
private fun ScanIcon.vector(): ImageVector = when (this) {
    ScanIcon.COMPUTER -> Icons.Filled.Computer
    ScanIcon.PERSON_ADD -> Icons.Filled.PersonAdd
    ScanIcon.MAIL -> Icons.Filled.Mail
    ScanIcon.INFO -> Icons.Filled.Info
    ScanIcon.WIFI -> Icons.Filled.Wifi
    ScanIcon.SCHEDULE -> Icons.Filled.Schedule
}

// ---- The sheet ----------------------------------------------------------

@Composable
private fun ScanOutcomeSheet(
    copy: ScanOutcome,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = LocalCalendarColors.current

    // Dismissing the sheet itself calls the same onDismiss as the Cancel and Close buttons, so the
    // caller sees one path for every way of leaving.
    AppBottomSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(6.dp))

            // The outcome's icon is mapped through vector() and drawn in accent colours, the same
            // styling PermissionExplanation uses.
            SharingOutcomeMark(
                icon = copy.icon.vector(),
                tint = c.accent,
                background = c.accentBg,
                border = c.accent,
            )

            Spacer(Modifier.height(14.dp))

            Text(
                text = copy.title,
                color = c.text,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalHeaderFontFamily.current,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = copy.what,
                color = c.muted,
                fontSize = 12.5.sp,
                lineHeight = 19.sp,
                fontFamily = LocalBodyFontFamily.current,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(16.dp))

            // The consequence gets its own icon, separate from copy.icon, so the headline mark and
            // the consequence line can differ.
            ConsequenceLine(icon = copy.consequenceIcon.vector(), text = copy.consequence)

            Spacer(Modifier.height(16.dp))

            // Copying confirm to a local lets the null check smart-cast it to String. For example,
            // a confirm of "Join" gives a Join button plus Cancel, while null gives a single Close
            // button that only dismisses.
            val confirm = copy.confirm
            if (confirm != null) {
                SharingPrimaryButton(
                    label = confirm,
                    onClick = onConfirm,
                )
                Spacer(Modifier.height(9.dp))
                SharingSecondaryButton(
                    label = "Cancel",
                    onClick = onDismiss,
                )
            } else {
                SharingPrimaryButton(label = "Close", onClick = onDismiss)
            }

            Spacer(Modifier.height(20.dp))
        }
    }
}

@Composable
private fun ConsequenceLine(icon: ImageVector, text: String) {
    val c = LocalCalendarColors.current

    // The row is clipped before its background is drawn, so the surface2 fill takes the rounded
    // shape. Top alignment keeps the icon level with the first line when the text wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(c.surface2)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = c.accent,
            modifier = Modifier.size(15.dp),
        )
        Text(
            text = text,
            color = c.text,
            fontSize = 11.5.sp,
            lineHeight = 17.sp,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

// ---- The states ---------------------------------------------------------

@Composable
private fun Viewfinder(
    onScanned: (String) -> Unit,
    sawSomethingElse: Boolean,
) {
    val c = LocalCalendarColors.current

    // The viewfinder is a square 78% of the available width. On a 360dp-wide screen, 360 minus
    // 48dp of padding leaves 312dp, so the square is about 243dp. Clipping before the black
    // background rounds both the fill and the camera image.
    Box(
        modifier = Modifier
            .fillMaxWidth(0.78f)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.Black),
    ) {
        // Every decoded string is handed straight to onScanned. Deciding whether it is a Calendite
        // code happens in the caller, which reports back through sawSomethingElse.
        QrCameraPreview(onQrCode = onScanned, modifier = Modifier.fillMaxSize())

        // The frame turns to the danger colour once a code that is not ours was seen.
        val frame = if (sawSomethingElse) c.danger else c.accent
        // The corners are declared after the preview, so the Box stacks them on top of the camera
        // image.
        FrameCorner(Alignment.TopStart, frame)
        FrameCorner(Alignment.TopEnd, frame)
        FrameCorner(Alignment.BottomStart, frame)
        FrameCorner(Alignment.BottomEnd, frame)
    }

    Spacer(Modifier.height(14.dp))

    // Only one hint is shown at a time, and it follows the same flag as the frame colour, so the
    // red frame and the warning always appear together.
    if (sawSomethingElse) {
        NotOursHint()
    } else {
        AimHint()
    }
}

@Composable
private fun AimHint() {
    val c = LocalCalendarColors.current

    Text(
        text = "Invite codes, browser links and shared calendars all work here",
        color = c.muted,
        fontSize = 11.5.sp,
        lineHeight = 17.sp,
        fontFamily = LocalBodyFontFamily.current,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun NotOursHint() {
    val c = LocalCalendarColors.current

    // The fill is the danger colour at 10% alpha with a full-strength border of the same colour.
    // Clip and border share the 12dp shape, so their edges line up.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.danger.copy(alpha = 0.1f))
            .border(1.dp, c.danger, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = Icons.Filled.ErrorOutline,
            contentDescription = null,
            tint = c.danger,
            modifier = Modifier.size(16.dp),
        )
        Text(
            text = "That is not a Calendite code. Keep the camera pointed at the code.",
            color = c.text,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

@Composable
private fun BoxScope.FrameCorner(
    alignment: Alignment,
    colour: Color,
) {
    // Each corner is a 30dp outlined rounded square inset 12dp from its edge of the viewfinder. It
    // is a BoxScope extension because align is only available inside a Box.
    Box(
        modifier = Modifier
            .align(alignment)
            .padding(12.dp)
            .size(30.dp)
            .border(3.dp, colour, RoundedCornerShape(8.dp)),
    )
}

@Composable
private fun PermissionExplanation() {
    val c = LocalCalendarColors.current

    // Uses the accent colours to show that the camera can still be allowed.
    SharingOutcomeMark(
        icon = Icons.Filled.PhotoCamera,
        tint = c.accent,
        background = c.accentBg,
        border = c.accent,
    )
    Spacer(Modifier.height(14.dp))
    SharingLead(text = "The camera is only used to read the code. Nothing is recorded or sent anywhere.")
}

@Composable
private fun CameraRefused() {
    val c = LocalCalendarColors.current

    // Neutral muted, surface and border colours replace the accent used in the other states.
    SharingOutcomeMark(
        icon = Icons.Filled.NoPhotography,
        tint = c.muted,
        background = c.surface,
        border = c.border,
    )
    Spacer(Modifier.height(14.dp))
    SharingLead(text = "If you would prefer not to use the camera you can type a code instead.")
}

// ---- Actions ------------------------------------------------------------

@Composable
private fun Actions(
    status: CameraPermissionStatus,
    onAllowCamera: () -> Unit,
    onOpenSettings: () -> Unit,
    onTypeInstead: () -> Unit,
) {
    // The spacedBy(9dp) spacing replaces the explicit Spacer used between the sheet's two buttons.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Manual Code Share appears in every status. It is the secondary button when the camera is
        // granted or still to be asked for, and the primary button when it is denied or
        // unavailable. Allow Camera appears only for NotRequested, and Open Settings only for
        // Denied.
        when (status) {
            CameraPermissionStatus.Granted -> {
                SharingSecondaryButton(
                    label = "Manual Code Share",
                    onClick = onTypeInstead,
                )
            }

            CameraPermissionStatus.NotRequested -> {
                SharingPrimaryButton(
                    label = "Allow Camera",
                    onClick = onAllowCamera,
                )
                SharingSecondaryButton(
                    label = "Manual Code Share",
                    onClick = onTypeInstead,
                )
            }

            CameraPermissionStatus.Denied -> {
                SharingPrimaryButton(
                    label = "Manual Code Share",
                    onClick = onTypeInstead,
                )
                SharingSecondaryButton(
                    label = "Open Settings",
                    onClick = onOpenSettings,
                )
            }

            CameraPermissionStatus.Unavailable -> {
                SharingPrimaryButton(
                    label = "Manual Code Share",
                    onClick = onTypeInstead,
                )
            }
        }
    }
}

// ---- Previews -----------------------------------------------------------

@Preview
@Composable
private fun ScanAnything_Asking_Preview() {
    // Each preview names only the state it shows and relies on PreviewScan's defaults for the
    // rest, including found = null, so none of these previews opens the sheet.
    PreviewScan(status = CameraPermissionStatus.NotRequested)
}

@Preview
@Composable
private fun ScanAnything_Refused_Preview() {
    PreviewScan(status = CameraPermissionStatus.Denied)
}

@Preview
@Composable
private fun ScanAnything_Refused_Dark_Preview() {
    PreviewScan(status = CameraPermissionStatus.Denied, dark = true)
}

@Preview
@Composable
private fun ScanAnything_NotOurs_Preview() {
    // This preview relies on the default Granted status, so the viewfinder is shown with the
    // danger frame and NotOursHint.
    PreviewScan(sawSomethingElse = true)
}

@Preview
@Composable
private fun ScanAnything_Unavailable_Preview() {
    PreviewScan(status = CameraPermissionStatus.Unavailable)
}

/**
 * PreviewScan supplies the palette that ScanAnythingScreen reads, choosing DarkSandColors or
 * LightSandColors from dark. All callbacks are no-ops, so interactions in a preview change
 * nothing.
 */
@Composable
fun PreviewScan(
    status: CameraPermissionStatus = CameraPermissionStatus.Granted,
    found: ScannedPayload? = null,
    sawSomethingElse: Boolean = false,
    dark: Boolean = false,
) {
    CompositionLocalProvider(
        LocalCalendarColors provides if (dark) DarkSandColors else LightSandColors,
    ) {
        ScanAnythingScreen(
            status = status,
            found = found,
            sawSomethingElse = sawSomethingElse,
            onScanned = {},
            onConfirm = {},
            onDismissFound = {},
            onAllowCamera = {},
            onOpenSettings = {},
            onTypeInstead = {},
        )
    }
}
