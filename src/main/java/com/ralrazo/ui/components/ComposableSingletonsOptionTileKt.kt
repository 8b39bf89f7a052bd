/*
 * Holds composable lambdas that call OptionTile or OptionTileGrid with fixed sample values, so
 * each one can be invoked as a no-argument composable.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.phone
import kotlinx.datetime.LocalTime

object ComposableSingletonsOptionTileKt {
  internal val phoneTileLambda: @Composable () -> Unit = {
    OptionTile(
      icon = Res.drawable.phone,
      name = "Phone Numbers",
      subLine = "None"
    )
  }
  /**
   * Set variant: isSet is true, with a badge, a caption and a clock watermark built from LocalTime
   * 8:30, which matches the subLine text.
   */
  internal val alarmTileLambda: @Composable () -> Unit = {
    OptionTile(
      icon = Res.drawable.alarm,
      name = "Alarms",
      subLine = "08:30",
      isSet = true,
      badge = "2",
      setCaption = "Alarms, 1 Default",
      watermark = TileWatermark.Clock(LocalTime(hour = 8, minute = 30))
    )
  }
  internal val optionTileGridLambda: @Composable () -> Unit = {
    OptionTileGrid(tiles = PreviewTiles)
  }
  /**
   * Makes the same call as optionTileGridLambda, since both pass PreviewTiles.
   */
  internal val optionTileGridLambdaAlt: @Composable () -> Unit = {
    OptionTileGrid(tiles = PreviewTiles)
  }
}
