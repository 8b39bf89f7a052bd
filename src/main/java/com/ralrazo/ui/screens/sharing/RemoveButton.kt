package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable

/**
 * A round cross that removes one row's item; screen readers hear "Remove [subject]".
 */
@Composable
fun RemoveButton(subject: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    Box(
        modifier = modifier
            .size(32.dp)
            .clip(CircleShape)
            .clickable(onClickLabel = "Remove $subject", role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Outlined.Close,
            contentDescription = "Remove $subject",
            modifier = Modifier.size(18.dp),
            tint = colors.muted,
        )
    }
}
