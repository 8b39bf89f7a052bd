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

/**
 * Each val is set once when this object loads, so every caller gets the same lambda instance
 * instead of a new one per recomposition.
 */
internal object ComposableSingletonsScanCodeScreen {
  /**
   * The icon has a null content description because the text beside it already names the action
   * for screen readers.
   */
  val `lambda-1830348398`: @Composable RowScope.() -> Unit = {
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

  /**
   * These blocks render the screen with a fixed permission state and no-op callbacks, so typing,
   * submitting or picking an image changes nothing.
   */
  val `lambda-1497814355`: @Composable () -> Unit = {
      ScanCodeScreenContent(
          status = CameraPermissionStatus.NotRequested,
          onCodeScanned = {},
          onTypeInstead = {},
          onAllowCamera = {},
          onOpenSettings = {},
      )
    }

  val `lambda-1702621926`: @Composable () -> Unit = {
      ScanCodeScreenContent(
          status = CameraPermissionStatus.Denied,
          onCodeScanned = {},
          onTypeInstead = {},
          onAllowCamera = {},
          onOpenSettings = {},
      )
    }

  val `lambda-1299695305`: @Composable () -> Unit = {
      ScanCodeScreenContent(
          status = CameraPermissionStatus.Denied,
          onCodeScanned = {},
          onTypeInstead = {},
          onAllowCamera = {},
          onOpenSettings = {},
      )
    }

  /**
   * Only this block sets scanTarget; the others use the parameter's default.
   */
  val `lambda-1832363970`: @Composable () -> Unit = {
      ScanCodeScreenContent(
          status = CameraPermissionStatus.NotRequested,
          onCodeScanned = {},
          onTypeInstead = {},
          onAllowCamera = {},
          onOpenSettings = {},
          target = ScanTarget.Browser,
      )
    }

  val `lambda-135359514`: @Composable () -> Unit = {
      ScanCodeScreenContent(
          status = CameraPermissionStatus.Unavailable,
          onCodeScanned = {},
          onTypeInstead = {},
          onAllowCamera = {},
          onOpenSettings = {},
      )
    }
}
