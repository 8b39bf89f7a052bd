package com.ralrazo.help

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize

// Bottom bar of the annotation overlay: a view toggle with a "Done" button,
// followed by a hint line for the selected view.
@Composable
private fun AnnotationBar(
    view: AnnotationView,
    onView: (AnnotationView) -> Unit,
    onDone: () -> Unit,
    colors: CalendarColors,
    modifier: Modifier,
) {
    val body = LocalBodyFontFamily.current
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(colors.surface)
                .drawBehind {
                    // This is a 1-pixel hairline (1f is in pixels, not dp) along the top edge. It
                    // sits before navigationBarsPadding, so it spans the bar's full size above the
                    // surface fill.
                    drawLine(
                        color = colors.stroke,
                        start = Offset(0f, 0f),
                        end = Offset(size.width, 0f),
                        strokeWidth = 1f,
                    )
                }.navigationBarsPadding()
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The option order must match the declaration order of AnnotationView, because the
            // selected index is its ordinal and a tap maps back through entries[it]. Reordering
            // either side swaps the labels, and a label with no matching entry would throw on tap.
            SegmentedPill(
                options = listOf("On Screen", "Could Appear"),
                selectedIndex = view.ordinal,
                onSelected = { onView(AnnotationView.entries[it]) },
                size = SegmentedPillSize.Compact,
                modifier = Modifier.weight(1f),
            )
            // clip comes before background and clickable so the fill and the ripple both get
            // rounded corners. The horizontal padding is last, so it pads the label inside the
            // 76dp minimum width.
            Box(
                modifier =
                    Modifier
                        .padding(start = 10.dp)
                        .height(42.dp)
                        .widthIn(min = 76.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.accent)
                        .clickable(onClick = onDone)
                        .semantics {
                            role = Role.Button
                            contentDescription = "Done"
                        }.padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Done",
                    color = colors.bg,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = body,
                )
            }
        }
        // Every view other than OnScreen shows the second hint.
        Text(
            text =
                if (view == AnnotationView.OnScreen) {
                    "Tap a dotted part to see what it is."
                } else {
                    "Parts a card can have that aren't on screen now."
                },
            modifier = Modifier.padding(top = 6.dp),
            color = colors.muted,
            fontSize = 11.5.sp,
            fontFamily = body,
        )
    }
}
