/*
 * Shared Compose building blocks for feedback screens: a labelled section, a bordered card,
 * tappable rows with a divider and chevron, an accent button and a centred footnote. Every piece
 * reads its colours from LocalCalendarColors and its font from LocalBodyFontFamily, so each must
 * be composed under providers for both locals. The pieces fit together by their measurements:
 * FeedbackRowDivider's 14dp start inset matches FeedbackRow's 14dp horizontal padding, and
 * RowChevron suits FeedbackRow's trailing slot.
 */
package com.ralrazo.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.clickable

/** Small section label with an optional hint, over its content. */
@Composable
internal fun FeedbackSection(
    label: String,
    hint: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val t = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The inner Column keeps label and hint flush together, so the outer 8dp spacing falls
        // only between this header and the content.
        Column {
            Text(
                label,
                color = t.muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                letterSpacing = 1.6.sp,
            )
            if (hint != null) {
                Text(
                    hint,
                    color = t.muted,
                    fontSize = 12.sp,
                    fontFamily = inter,
                )
            }
        }
        // content is called in the outer Column's scope, so each child it emits becomes a direct
        // child and gets the 8dp spacing, not only the first.
        content()
    }
}

/** Rounded, bordered card with 13dp corners. */
@Composable
internal fun FeedbackCard(content: @Composable ColumnScope.() -> Unit) {
    val t = LocalCalendarColors.current
    val shape = RoundedCornerShape(13.dp)
    // Clipping comes before the background so the surface fill follows the 13dp corners, and the
    // border reuses the same shape so the outline matches the clip.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(t.surface)
                .border(1.dp, t.border, shape),
    ) {
        // The card adds no inner padding; rows and other children supply their own.
        content()
    }
}

/** A tappable row inside a card: leading slot, title/detail, trailing slot. */
@Composable
internal fun FeedbackRow(
    title: String,
    detail: String? = null,
    onClick: (() -> Unit)? = null,
    leading: (@Composable RowScope.() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val t = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // clickable is applied before padding, so the whole row, padding included, is the touch
    // target; with a null onClick the row gets no click handling at all.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null leading slot emits nothing, so no 10dp gap is reserved before the text.
        leading?.invoke(this)
        // weight(1f) gives the text column all width left over after the leading and trailing
        // slots, which pushes the trailing content to the end edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = t.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
            )
            if (detail != null) {
                Text(
                    detail,
                    color = t.muted,
                    fontSize = 12.sp,
                    fontFamily = inter,
                    lineHeight = 17.sp,
                )
            }
        }
        // The default trailing lambda is empty and emits nothing.
        trailing()
    }
}

@Composable
internal fun FeedbackRowDivider() {
    // The 14dp start inset lines the divider up with the row content rather than the card edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = 14.dp),
        thickness = 0.5.dp,
        color = LocalCalendarColors.current.divider,
    )
}

@Composable
internal fun RowChevron() {
    // The chevron is a text glyph, so its size and colour follow font settings rather than icon
    // sizing.
    Text(
        "›",
        color = LocalCalendarColors.current.faint,
        fontSize = 20.sp,
        fontFamily = LocalBodyFontFamily.current,
    )
}

/** Full-width accent button. */
@Composable
internal fun FeedbackButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val t = LocalCalendarColors.current
    // Disabled state keeps the accent hue at 45% alpha with white text, so the button stays
    // recognisable while inactive.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(12.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = t.accent,
                contentColor = Color.White,
                disabledContainerColor = t.accent.copy(alpha = 0.45f),
                disabledContentColor = Color.White,
            ),
    ) {
        Text(
            label,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/** Small centred footnote. */
@Composable
internal fun FeedbackFootnote(
    text: String,
    color: Color = LocalCalendarColors.current.muted,
) {
    // The default colour is read from LocalCalendarColors at each call, so it follows whichever
    // palette is provided where the footnote is composed.
    Text(
        text,
        color = color,
        fontSize = 12.sp,
        fontFamily = LocalBodyFontFamily.current,
        textAlign = TextAlign.Center,
        lineHeight = 18.sp,
        modifier = Modifier.fillMaxWidth(),
    )
}
