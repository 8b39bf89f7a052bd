/*
 * Shows a screen for reading a pairing code with the camera, with a bottom sheet for typing the
 * code instead. ScanCodeScreen owns the camera permission controller and a `typing` flag. It
 * passes the permission status to the stateless ScanCodeScreenContent, which picks the lead text,
 * the middle panel and the buttons from that status. The typing sheet is composed only while
 * `typing` is true. Both wording sets come from copyFor. A scanned value reaches onCodeScanned
 * only after pairingCodeFromScan accepts it for the current target; a rejected value turns the
 * frame red and replaces the aim hint with a warning.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.NoPhotography
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.ui.tooling.preview.Preview
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.brand.BrandColors
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.sheets.AppBottomSheet

/**
 * "Scan Their Code": reads an invite code with the camera, or lets the user
 * type it instead.
 *
 * Each of the four camera states keeps a forward action:
 *
 *  - [CameraPermissionStatus.Granted] — the live viewfinder.
 *  - [CameraPermissionStatus.NotRequested] — an explanation of what the camera
 *    is used for.
 *  - [CameraPermissionStatus.Denied] — the manual path, with a way to Settings.
 *  - [CameraPermissionStatus.Unavailable] — the manual path.
 *
 * Typing a code opens a bottom sheet over the recessed viewfinder.
 */
@Suppress("ParameterListWrapping")
@Composable
fun ScanCodeScreen(
    onCodeScanned: (String) -> Unit,
    typedCode: String,
    entryState: EnterCodeState,
    onCodeChange: (String) -> Unit,
    onConnect: () -> Unit,
    /** Which code this screen is scanning for. [ScanTarget.Partner] by default. */
    target: ScanTarget = ScanTarget.Partner,
    /** Open straight onto the keyboard instead of the camera. */
    startTyping: Boolean = false,
) {
    // The controller's status drives both the permission effect below and every status-dependent
    // branch of the content.
    val controller = rememberCameraPermissionController()
    // `remember` has no key, so startTyping only seeds the flag on first composition; a later
    // change to startTyping does not reopen or close the sheet.
    var typing by remember { mutableStateOf(startTyping) }

    // Ask for the camera as soon as it is known not to have been asked yet.
    LaunchedEffect(controller.status) {
        // The effect restarts on every status change but asks only while the status is
        // NotRequested, so Granted, Denied and Unavailable never trigger a request from here.
        if (controller.status == CameraPermissionStatus.NotRequested) controller.request()
    }

    // Any entry state other than editing is shown on the sheet, so open it.
    LaunchedEffect(entryState) {
        // The effect also runs on first composition, so arriving with a non-Editing state opens
        // the sheet at once. After the user dismisses the sheet, only a change to a different
        // non-Editing entry state opens it again; the same state value does not rerun the effect.
        if (entryState !is EnterCodeState.Editing) typing = true
    }

    // scannedSomethingElse is left at its default of false here, so on this screen the wrong-code
    // warning comes only from the viewfinder's own record of the last scan.
    ScanCodeScreenContent(
        status = controller.status,
        onCodeScanned = onCodeScanned,
        onTypeInstead = { typing = true },
        onAllowCamera = controller::request,
        onOpenSettings = controller::openSettings,
        recessed = typing,
        target = target,
    )

    // Dismissing the sheet clears the flag, which removes the sheet and lifts the veil from the
    // viewfinder in the same recomposition.
    if (typing) {
        TypeTheirCodeSheet(
            code = typedCode,
            state = entryState,
            onCodeChange = onCodeChange,
            onConnect = onConnect,
            onDismiss = { typing = false },
            target = target,
        )
    }
}

/** The wording of the screen for each kind of code. */
private fun copyFor(target: ScanTarget): ScanCopy =
    when (target) {
        // ScanCopy is built positionally from six strings, so the order must match its
        // constructor; a swapped pair would still compile and show the wrong line in the wrong
        // place.
        ScanTarget.Partner ->
            ScanCopy(
                "Scan Their Code",
                "Point your camera at the code on their phone.",
                "Daybook needs your camera to read their code.",
                "Ask them to open Daybook and tap Show an Invite Code",
                "Type Their Code",
                "Ask them to read it out, four characters at a time.",
            )
        // This `when` is an expression with no else branch, so a new ScanTarget value will not
        // compile until it gets its own wording here.
        ScanTarget.Browser ->
            ScanCopy(
                "Scan Your Browser",
                "Point your camera at the code on your computer.",
                "Daybook needs your camera to read the code on your computer.",
                "Open web.daybook.example on your computer to see the code",
                "Type The Browser Code",
                "Read the code from your computer, four characters at a time.",
            )
    }

/**
 * The manual code entry, presented as a bottom sheet.
 */
@Suppress("ParameterListWrapping", "ComplexCondition")
@Composable
private fun TypeTheirCodeSheet(
    code: String,
    state: EnterCodeState,
    onCodeChange: (String) -> Unit,
    onConnect: () -> Unit,
    onDismiss: () -> Unit,
    target: ScanTarget,
) {
    val colours = LocalCalendarColors.current
    val copy = copyFor(target)
    AppBottomSheet(onDismiss = onDismiss) {
        // navigationBarsPadding and imePadding keep the fields and the button above the system bar
        // and the on-screen keyboard while the code is typed.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = copy.typeTitle,
                color = colours.text,
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalHeaderFontFamily.current,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = copy.typeLead,
                color = colours.muted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                fontFamily = LocalBodyFontFamily.current,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(18.dp))

            CodeEntryFields(code = code, state = state, onCodeChange = onCodeChange)

            Spacer(modifier = Modifier.height(20.dp))
            // After NotFound or Undelivered the same button reads "Try Again" and still calls
            // onConnect. It is enabled only when exactly 24 characters are present and no attempt
            // is in flight: a 23-character code stays disabled, and a 24-character code is
            // disabled while the state is Connecting.
            SharingPrimaryButton(
                label =
                    if (state is EnterCodeState.NotFound ||
                        state is EnterCodeState.Undelivered
                    ) {
                        "Try Again"
                    } else {
                        "Connect"
                    },
                enabled = code.length == 24 && state !is EnterCodeState.Connecting,
                onClick = onConnect,
            )
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}

/**
 * Stateless, so it previews in every state without a real camera present.
 *
 * [recessed] dims and outlines the finder while a sheet covers it.
 */
@Suppress("ComplexCondition")
@Composable
fun ScanCodeScreenContent(
    status: CameraPermissionStatus,
    onCodeScanned: (String) -> Unit,
    onTypeInstead: () -> Unit,
    onAllowCamera: () -> Unit,
    onOpenSettings: () -> Unit,
    /** A code was detected but is not an invite code. */
    scannedSomethingElse: Boolean = false,
    /** Veil the camera feed and mute the frame. */
    recessed: Boolean = false,
    target: ScanTarget = ScanTarget.Partner,
) {
    val colours = LocalCalendarColors.current
    val copy = copyFor(target)

    // The outer column fills the screen, so the title and lead sit at the top and the actions at
    // the bottom, with the weighted middle column between them.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colours.bg)
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SharingTitle(copy.title)
        Spacer(modifier = Modifier.height(12.dp))
        SharingLead(leadFor(status, copy))

        // weight(1f) gives this column all the height left over by the title, lead and actions,
        // and Arrangement.Center centres the panel inside it, so the buttons stay at the bottom in
        // every state.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Denied and Unavailable share one panel; they differ only in the lead from leadFor
            // and in the buttons from Actions.
            when (status) {
                CameraPermissionStatus.Granted ->
                    Viewfinder(
                        onCodeScanned = onCodeScanned,
                        scannedSomethingElse = scannedSomethingElse,
                        aimHint = copy.aimHint,
                        recessed = recessed,
                        target = target,
                    )
                CameraPermissionStatus.NotRequested ->
                    PermissionExplanation()
                CameraPermissionStatus.Denied,
                CameraPermissionStatus.Unavailable,
                -> CameraRefused()
            }
        }

        Actions(
            status = status,
            onTypeInstead = onTypeInstead,
            onAllowCamera = onAllowCamera,
            onOpenSettings = onOpenSettings,
        )
    }
}

/**
 * The lead of the screen names what the user is being asked about in each
 * camera state.
 */
private fun leadFor(
    status: CameraPermissionStatus,
    copy: ScanCopy,
): String =
    when (status) {
        // Only the Granted and NotRequested leads vary with the target; the Denied and Unavailable
        // sentences are the same for both kinds of code.
        CameraPermissionStatus.Granted -> copy.grantedLead
        CameraPermissionStatus.NotRequested -> copy.cameraReason
        CameraPermissionStatus.Denied ->
            "Daybook does not have permission to use your camera."
        CameraPermissionStatus.Unavailable -> "This device cannot scan a code."
    }

/**
 * The live camera preview inside a framed square, with an aiming hint or a
 * wrong-code warning beneath it.
 */
@Composable
private fun Viewfinder(
    onCodeScanned: (String) -> Unit,
    scannedSomethingElse: Boolean,
    aimHint: String,
    recessed: Boolean,
    target: ScanTarget,
) {
    val colours = LocalCalendarColors.current
    // This flag lives only as long as the Viewfinder stays composed. If the status leaves Granted
    // and later returns, the flag starts again at false.
    var sawOtherCode by remember { mutableStateOf(false) }
    // Either source raises the warning: the caller's flag or the outcome of the most recent
    // detection here.
    val showWrongCode = scannedSomethingElse || sawOtherCode
    // The square is 78% of the available width. It is clipped before the black background so that
    // the preview, the veil and the corners all share the rounded outline.
    Box(
        modifier =
            Modifier
                .fillMaxWidth(0.78f)
                .aspectRatio(1f)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each detection overwrites sawOtherCode, so the warning reflects only the latest scan.
        // One bad scan turns the frame red, and a valid scan that follows clears it while also
        // passing the code on.
        QrCameraPreview(
            onQrCode = { detected ->
                // Only codes that parse as a pairing code for this target are passed on.
                val code = pairingCodeFromScan(detected, target)
                sawOtherCode = code == null
                code?.let(onCodeScanned)
            },
            modifier = Modifier.fillMaxSize(),
        )

        // While the sheet covers the screen, veil the camera feed.
        if (recessed) {
            // matchParentSize sizes the veil to the box without taking part in measuring it, so
            // the veil cannot change the finder's size.
            Box(
                modifier =
                    Modifier.matchParentSize().background(ViewfinderVeil),
            )
        }

        // The branches are checked in order, so a wrong-code scan shows the danger colour even
        // while the sheet recesses the finder. Otherwise a recessed frame is muted at 30% alpha,
        // and an active one uses the accent colour.
        val frameColour =
            when {
                // The last scan was not an invite code.
                showWrongCode -> colours.danger
                recessed -> colours.muted.copy(alpha = 0.3f)
                else -> colours.accent
            }
        val frameWidth = if (recessed) 2.dp else 3.dp
        // The corners are composed after the preview and the veil, so a Box draws them on top of
        // both.
        FrameCorner(Alignment.TopStart, frameColour, frameWidth)
        FrameCorner(Alignment.TopEnd, frameColour, frameWidth)
        FrameCorner(Alignment.BottomStart, frameColour, frameWidth)
        FrameCorner(Alignment.BottomEnd, frameColour, frameWidth)
    }

    Spacer(modifier = Modifier.height(14.dp))
    // The warning takes the place of the aim hint rather than appearing beside it, so the area
    // beneath the finder holds one message at a time.
    if (showWrongCode) {
        WrongCodeHint()
    } else {
        Text(
            text = aimHint,
            color = if (recessed) colours.faint else colours.muted,
            fontSize = 11.5.sp,
            lineHeight = 17.sp,
            fontFamily = LocalBodyFontFamily.current,
            textAlign = TextAlign.Center,
        )
    }
}

/** Washes the camera back without taking the finder off screen. */
private val ViewfinderVeil = BrandColors.Light.ink.copy(alpha = 0.7f)

/**
 * Each mark is a full rounded 30dp outline aligned to one corner of the finder. Padding is applied
 * before the size, which insets the mark 12dp from both edges.
 */
@Composable
private fun BoxScope.FrameCorner(
    alignment: Alignment,
    colour: Color,
    width: Dp,
) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier =
            Modifier
                .align(alignment)
                .padding(12.dp)
                .size(30.dp)
                .border(width, colour, shape),
    )
}

/**
 * The warning text is fixed and does not vary with the scan target.
 */
@Composable
private fun WrongCodeHint() {
    val colours = LocalCalendarColors.current
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colours.danger.copy(alpha = 0.1f))
                .border(1.dp, colours.danger, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has no content description because the adjacent text carries the whole message.
        Icon(
            imageVector = Icons.Filled.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colours.danger,
        )
        Text(
            text =
                "That is not a Daybook invite code. Keep the camera pointed at their screen.",
            color = colours.text,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/**
 * Shown only while the status is NotRequested, above the Allow Camera button.
 */
@Composable
private fun PermissionExplanation() {
    val colours = LocalCalendarColors.current
    SharingOutcomeMark(
        icon = Icons.Filled.PhotoCamera,
        tint = colours.accent,
        background = colours.accentBg,
        border = colours.accent,
    )
    SharingLead("The camera is only used to read the code. Nothing is recorded or sent anywhere.")
}

/**
 * Shown for both Denied and Unavailable; in each case the buttons below offer manual entry.
 */
@Composable
private fun CameraRefused() {
    val colours = LocalCalendarColors.current
    SharingOutcomeMark(
        icon = Icons.Filled.NoPhotography,
        tint = colours.muted,
        background = colours.surface,
        border = colours.border,
    )
    SharingLead("If you would prefer not to use the camera you can type the code instead.")
}

@Composable
private fun Actions(
    status: CameraPermissionStatus,
    onTypeInstead: () -> Unit,
    onAllowCamera: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        when (status) {
            // While the camera is live, manual entry is the only button, so the user can switch to
            // typing without losing the viewfinder.
            CameraPermissionStatus.Granted -> {
                // Typing the code stays available while the camera is open.
                TypeInsteadButton(onTypeInstead)
            }
            // Allow Camera calls the controller's request directly, as a second route to the same
            // prompt the effect in ScanCodeScreen triggers on its own.
            CameraPermissionStatus.NotRequested -> {
                SharingPrimaryButton("Allow Camera", onAllowCamera)
                SharingSecondaryButton("Manual Code Share", onTypeInstead)
            }
            // When permission is denied, manual entry becomes the primary action and Settings is
            // the secondary one.
            CameraPermissionStatus.Denied -> {
                SharingPrimaryButton("Manual Code Share", onTypeInstead)
                SharingSecondaryButton("Open Settings", onOpenSettings)
            }
            // Unavailable offers no Settings button, since there is no permission the user could
            // change.
            CameraPermissionStatus.Unavailable -> {
                SharingPrimaryButton("Manual Code Share", onTypeInstead)
            }
        }
    }
}

@Composable
private fun TypeInsteadButton(onClick: () -> Unit) {
    val colours = LocalCalendarColors.current
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(11.dp),
        colors =
            ButtonDefaults.outlinedButtonColors(
                containerColor = colours.accentBg,
                contentColor = colours.accent,
            ),
        border = BorderStroke(1.dp, colours.accent),
    ) {
        Text("Type Their Code")
    }
}

/**
 * The previews supply only the colour set and call the stateless content directly, so no
 * permission controller or sheet is involved. Together they cover NotRequested, Denied in light
 * and dark, Granted with the Browser target, and Unavailable.
 */
@Preview
@Composable
private fun ScanCode_Asking_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        ScanCodeScreenContent(
            status = CameraPermissionStatus.NotRequested,
            onCodeScanned = {},
            onTypeInstead = {},
            onAllowCamera = {},
            onOpenSettings = {},
        )
    }
}

@Preview
@Composable
private fun ScanCode_Refused_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        ScanCodeScreenContent(
            status = CameraPermissionStatus.Denied,
            onCodeScanned = {},
            onTypeInstead = {},
            onAllowCamera = {},
            onOpenSettings = {},
        )
    }
}

@Preview
@Composable
private fun ScanCode_Refused_Dark_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides darkSandColors) {
        ScanCodeScreenContent(
            status = CameraPermissionStatus.Denied,
            onCodeScanned = {},
            onTypeInstead = {},
            onAllowCamera = {},
            onOpenSettings = {},
        )
    }
}

@Preview
@Composable
private fun ScanCode_Browser_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        ScanCodeScreenContent(
            status = CameraPermissionStatus.Granted,
            onCodeScanned = {},
            onTypeInstead = {},
            onAllowCamera = {},
            onOpenSettings = {},
            target = ScanTarget.Browser,
        )
    }
}

@Preview
@Composable
private fun ScanCode_Unavailable_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        ScanCodeScreenContent(
            status = CameraPermissionStatus.Unavailable,
            onCodeScanned = {},
            onTypeInstead = {},
            onAllowCamera = {},
            onOpenSettings = {},
        )
    }
}
