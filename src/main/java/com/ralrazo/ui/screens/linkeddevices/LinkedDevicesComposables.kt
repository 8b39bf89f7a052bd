package com.ralrazo.ui.screens.linkeddevices

import androidx.compose.runtime.Composable

import com.ralrazo.ui.screens.sharing.SharingTitle

/** The section title shown for this screen. */
@Composable private fun LinkedDevicesTitle() = SharingTitle("Linked Devices")

/** A device mark with no kind, at size 40. */
@Composable private fun LinkedDeviceMarkSample() = DeviceMark(null, 40)
