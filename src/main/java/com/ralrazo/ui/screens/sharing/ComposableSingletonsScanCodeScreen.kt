/*
 * Holds ready-made composable lambdas for the scan-code screen: one button-style label and several
 * renderings of ScanCodeScreenContent in fixed permission states. Each lambda is a val in an
 * object, so it is built once when the object is first used, and the same instance is returned
 * afterward. The renderings pass empty callbacks, so only the status and, in one case, the target
 * differ.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily

internal object ComposableSingletonsScanCodeScreen {
  /**
   * The RowScope receiver means this runs only inside a Row-scoped slot, laying out icon, 7 dp gap
   * and text left to right; the icon has no description since the text names the action, and the
   * font family comes from the nearest LocalBodyFontFamily provider at composition.
   */
  val manualCodeShareLabel: @Composable RowScope.() -> Unit = {
      Icon(
          imageVector = Icons.Filled.KeyboardArrowUp,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
      )
      Spacer(
          Modifier.width(7.dp),
      )
      Text(
          text = "Manual Code Share",
          fontSize = 13.sp,
          fontWeight = FontWeight.Bold,
          fontFamily = LocalBodyFontFamily.current,
      )
    }

  val notRequestedPreview: @Composable () -> Unit = {
      ScanCodeScreenContent(
          status = CameraPermissionStatus.NotRequested,
          onCodeScanned = {},
          onTypeInstead = {},
          onAllowCamera = {},
          onOpenSettings = {},
      )
    }

  val deniedPreview: @Composable () -> Unit = {
      ScanCodeScreenContent(
          status = CameraPermissionStatus.Denied,
          onCodeScanned = {},
          onTypeInstead = {},
          onAllowCamera = {},
          onOpenSettings = {},
      )
    }

  val deniedPreviewAlt: @Composable () -> Unit = {
      ScanCodeScreenContent(
          status = CameraPermissionStatus.Denied,
          onCodeScanned = {},
          onTypeInstead = {},
          onAllowCamera = {},
          onOpenSettings = {},
      )
    }

  /**
   * Only rendering that sets target; the others take the parameter's default.
   */
  val browserTargetPreview: @Composable () -> Unit = {
      ScanCodeScreenContent(
          status = CameraPermissionStatus.NotRequested,
          onCodeScanned = {},
          onTypeInstead = {},
          onAllowCamera = {},
          onOpenSettings = {},
          target = ScanTarget.Browser,
      )
    }

  val unavailablePreview: @Composable () -> Unit = {
      ScanCodeScreenContent(
          status = CameraPermissionStatus.Unavailable,
          onCodeScanned = {},
          onTypeInstead = {},
          onAllowCamera = {},
          onOpenSettings = {},
      )
    }
}
