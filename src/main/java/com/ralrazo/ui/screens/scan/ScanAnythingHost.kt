package com.ralrazo.ui.screens.scan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.ralrazo.entitlements.Feature
import com.ralrazo.link.ScanIcon
import com.ralrazo.link.ScanOutcome
import com.ralrazo.link.ScannedPayload
import com.ralrazo.sharing.devicesCanBeLinked
import com.ralrazo.sharing.link.ScannedCode
import com.ralrazo.ui.screens.sharing.CameraPermissionStatus
import com.ralrazo.ui.screens.sharing.rememberCameraPermissionController

/**
 * Scan Anything's stateful face. It owns the camera permission and the "found"
 * hold, and hands what was scanned to [onFound]. A browser link is only handed on
 * when this device can link devices; otherwise the user is sent to redeem a code
 * instead.
 */
@Composable
fun ScanAnythingHost(
  onFound: (ScannedPayload) -> Unit,
  onTypeInstead: () -> Unit,
  onRedeemCode: () -> Unit = {},
) {
  val permission = rememberCameraPermissionController()
  val screenState = remember { ScanAnythingState() }

  // Keyed on status, so the prompt is raised once while NotRequested; later status changes rerun
  // this but do nothing.
  LaunchedEffect(permission.status) {
    if (permission.status == CameraPermissionStatus.NotRequested) {
      permission.request()
    }
  }

  val found = screenState.found
  // Checked on each recomposition, so a browser link is judged by whether this device can link
  // devices right now.
  val needsPlanForBrowserLinking = found is ScannedCode.BrowserLink && !devicesCanBeLinked()
  // Replaces the payload's own outcome only in the plan case; with nothing held this is null.
  val outcome = if (needsPlanForBrowserLinking) linkingNeedsPlan() else found?.outcome

  ScanAnythingScreen(
    status = permission.status,
    found = found,
    sawSomethingElse = screenState.sawSomethingElse,
    onScanned = screenState::onScanned,
    onConfirm = {
      val taken = screenState.take()
      when {
        // Checked before taken, so a browser link that needs a plan is dropped and never reaches
        // onFound.
        needsPlanForBrowserLinking -> onRedeemCode()
        taken != null -> onFound(taken)
      }
    },
    onDismissFound = screenState::dismiss,
    onAllowCamera = permission::request,
    onOpenSettings = permission::openSettings,
    onTypeInstead = onTypeInstead,
    foundOutcome = outcome,
  )
}

/**
 * The outcome shown when a browser asks to be linked but linking needs a plan
 * this device doesn't have; its action leads to redeeming a code.
 */
fun linkingNeedsPlan(): ScanOutcome {
  // Named from the feature's minimum tier, so the text follows whichever tier LinkedDevices
  // requires.
  val plan = Feature.LinkedDevices.minimumTier.displayName
  return ScanOutcome(
    icon = ScanIcon.COMPUTER,
    title = "Linking Needs $plan",
    what = "A web browser is asking to show your calendar." +
      " Linking one is part of $plan.",
    consequence = "$plan is not on sale yet." +
      " If somebody has sent you a code, you can redeem it now." +
      " Browsers you have already linked keep working.",
    consequenceIcon = ScanIcon.INFO,
    confirm = "Redeem A Code",
  )
}
