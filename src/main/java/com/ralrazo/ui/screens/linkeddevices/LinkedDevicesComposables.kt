package com.ralrazo.ui.screens.linkeddevices

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors

import com.ralrazo.ui.screens.sharing.SharingTitle

/** The section title shown for this screen. */
@Composable private fun LinkedDevicesTitle() = SharingTitle("Linked Devices")

/** A device mark with no kind, at size 40. */
@Composable private fun LinkedDeviceMarkSample() = DeviceMark(null, 40)

/**
 * A linked device's mark: a round well holding a computer for the desktop app, a globe for a
 * browser (and for a [kind] not yet reported), [size] dp across.
 */
@Composable
fun DeviceMark(kind: String?, size: Int) {
    val colors = LocalCalendarColors.current
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(colors.accentBg),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (kind == "desktop") Icons.Filled.Computer else Icons.Filled.Language,
            contentDescription = null,
            modifier = Modifier.size((size * 0.55f).dp),
            tint = colors.accent,
        )
    }
}
