/*
 * Draws a rounded, bordered card that lists a person's phone numbers for display only, with a
 * header showing how many there are. Colours and the body font come from composition locals, so
 * the card follows whatever theme providers sit above it. The header's "+ Add" button just calls
 * the caller's callback, and the list below hands each number to the shared row composable in list
 * order.
 */
package com.ralrazo.phonenumbers

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.phone
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.PhoneNumber
import com.ralrazo.ui.adaptive.clickable
import org.jetbrains.compose.resources.painterResource

/**
 * Read-only phone numbers card. Each number is rendered with [PhoneNumberRow];
 * the "+ Add" button calls [onManage].
 */
@Composable
fun PhoneNumbersDetailCard(
    numbers: List<PhoneNumber>,
    onManage: () -> Unit,
) {
    // One shape value is reused for both the clip and the border, so the background and the 1dp
    // outline follow the same 13dp corners.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val shape = RoundedCornerShape(13.dp)
    // Modifier order matters: the bottom padding comes before the clip, so the 9dp gap falls
    // outside the card's background. The 14dp padding comes last, so it insets the content inside
    // the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .clip(shape)
            .background(colors.surface)
            .border(width = 1.dp, color = colors.border, shape = shape)
            .padding(14.dp),
    ) {
        // Header row: icon tile + label + "+ Add" button.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 34dp tile with the 18dp icon centred leaves 8dp of tinted background on each
            // side.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.accentBg),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has a null content description because the header text next to it
                // already says what the card holds.
                Icon(
                    painter = painterResource(Res.drawable.phone),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.accent,
                )
            }
            // The weight takes all width left in the row, which pushes the "+ Add" button to the
            // end. The count comes from the list, so three numbers read "PHONE NUMBERS · 3", and
            // an empty list reads "· 0".
            Text(
                text = "PHONE NUMBERS · ${numbers.size}",
                color = colors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                letterSpacing = 0.8.sp,
                modifier = Modifier.weight(1f),
            )
            // The interaction source is remembered, so the same instance is passed to the
            // clickable on every recomposition.
            val source = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(colors.accentBg)
                    .clickable(
                        interactionSource = source,
                        indication = null,
                        onClick = onManage,
                    )
                    .padding(horizontal = 13.dp, vertical = 7.dp),
            ) {
                Text(
                    text = "+ Add",
                    color = colors.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // With an empty list this column has no children, so only the header and the 12dp spacer
        // show.
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            numbers.forEach { number ->
                PhoneNumberRow(number, null, colors.bg)
            }
        }
    }
}
