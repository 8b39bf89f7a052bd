/*
 * Wraps a caller's editor content in a bottom sheet whose body scrolls above a fixed footer. The
 * caller's onDismiss serves both the sheet's own dismissal and the Continue button, so both ways
 * out end in the same callback. Whether the layout sits in a sub-panel, as reported by
 * inSubPanel(), decides both the top gap and whether a drag handle is drawn.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheetHeightFraction
import com.ralrazo.ui.sheets.AppBottomSheet
import com.ralrazo.ui.sheets.repeat.DisableSheetKeyboardResize

/**
 * The shell shared by option editor sheets: a scrolling body capped at
 * [sheetHeightFraction] of the available height, with a Continue footer.
 *
 * Continue just dismisses the sheet via [onDismiss].
 *
 * Keyboard resizing of the [AppBottomSheet] is disabled for this sheet.
 */
@Composable
fun OptionSubSheet(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalCalendarColors.current
    // Resolved here, outside the sheet's content lambda, and passed down to the Continue label.
    val bodyFont = LocalBodyFontFamily.current
    AppBottomSheet(
        onDismiss = onDismiss,
    ) {
        DisableSheetKeyboardResize()
        // The fraction gives the outer column a bounded height, so the weighted body gets whatever
        // the footer leaves. For example, at 0.9 of 800dp the column is 720dp; the footer takes
        // about 77dp (1 + 14 + 48 + 14), so the body gets about 643dp and scrolls past that.
        val body = Modifier
            .fillMaxWidth()
            .fillMaxHeight(sheetHeightFraction())
        // The 12dp top gap applies only outside a sub-panel, where the drag handle is drawn; in a
        // sub-panel there is neither.
        Column(modifier = body.padding(top = if (inSubPanel()) 0.dp else 12.dp)) {
            // The scrolling body: drag handle (hidden in a sub-panel), then the caller's content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Sheet drag handle — hidden in a sub-panel.
                if (!inSubPanel()) {
                    // A 38 by 4dp pill whose 2dp corner radius is half its height, so both ends
                    // are fully round.
                    Box(
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .size(38.dp, 4.dp)
                            .background(colors.border, RoundedCornerShape(2.dp)),
                    )
                }
                // Runs in the scrolling column's scope, so each child the caller emits gets the
                // 16dp spacing and 20dp side insets.
                content()
            }
            // Footer: a divider that spans the full sheet plus the full-width Continue.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(colors.bg),
            ) {
                // Sits outside the 20dp padded Box, so it spans the sheet's full width.
                HorizontalDivider(thickness = 1.dp, color = colors.divider)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                ) {
                    // The footer lies outside the scroll, so Continue stays visible however long
                    // the content is.
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
                    ) {
                        // The onAccent colour is paired with the accent container set on the
                        // button.
                        Text(
                            "Continue",
                            color = LocalCalendarColors.current.onAccent,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = bodyFont,
                        )
                    }
                }
            }
        }
    }
}
