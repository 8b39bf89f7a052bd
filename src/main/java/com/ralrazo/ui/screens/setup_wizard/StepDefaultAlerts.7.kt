/*
 * Draws a display-only preview control: a 44 dp circle holding an icon above a bold 10 sp caption,
 * with the primary flag switching both the circle's fill and the icon's tint together.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import kotlin.time.Instant

// Round icon button with a small label below it, as shown in the ringing preview.
@Composable
private fun PreviewButton(label: String, icon: ImageVector, primary: Boolean, colors: CalendarColors, inter: FontFamily) {
    // The column centres the circle and caption on one axis, so a caption wider than 44 dp spreads
    // evenly on both sides of the circle.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Clipping comes before the background so the fill is painted inside the circle; in the
        // other order a square would be filled. There is no click modifier, so the button does not
        // react to taps.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(if (primary) colors.accent else colors.surface2),
            contentAlignment = Alignment.Center
        ) {
            // The tint is paired with the fill so the icon stands out: bg on the accent circle
            // when primary, muted on surface2 otherwise. A 22 dp icon leaves an 11 dp margin on
            // each side of the 44 dp circle.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (primary) colors.bg else colors.muted
            )
        }
        // The caption stays muted whether or not the button is primary. No line limit is set, so a
        // long label wraps onto more lines.
        Text(
            label,
            modifier = Modifier.padding(top = 4.dp),
            color = colors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = inter
        )
    }
}
