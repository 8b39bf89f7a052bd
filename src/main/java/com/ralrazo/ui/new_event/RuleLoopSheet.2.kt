package com.ralrazo.ui.new_event

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton

/** The rule sheet's frame: eyebrow + heading + explainer + [body], then the
 *  bottom button row (secondary [SheetAction] outlined + [primary], or the lone
 *  primary alone). [primary] null renders a single filled button carrying the
 *  secondary action. */
@Composable
fun RuleSheetFrame(
    eyebrow: String,
    title: Pair<String, String>,
    explainer: String,
    hint: String,
    secondary: SheetAction,
    primary: SheetAction?,
    helpTopic: String,
    helpConditions: Set<String> = emptySet(),
    body: @Composable () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    val (lead, accentWord) = title
    // Inside a sub-panel the hosting frame supplies its own chrome, so the
    // drag handle and heading only show standalone.
    val inPanel = inSubPanel()
    // Inside a panel, the 16dp top padding stands in for the space the drag handle would otherwise
    // take; the 32dp bottom padding applies in both modes.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = if (inPanel) 16.dp else 0.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (!inPanel) {
            // Drag handle: a standalone bottom sheet needs its own chrome.
            Box(
                Modifier
                    .padding(top = 12.dp, bottom = 20.dp)
                    .width(34.dp)
                    .height(4.dp)
                    .background(colors.faint, RoundedCornerShape(2.dp)),
            )
        }
        // The eyebrow is uppercased here, so callers can pass it in any case; it shows in both
        // modes.
        Text(
            eyebrow.uppercase(),
            color = colors.faint,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 1.2.sp,
            textAlign = TextAlign.Center,
        )
        if (!inPanel) {
            // Heading with the second word underlined in the accent.
            val heading = buildAnnotatedString {
                // No separator is inserted between the two parts, so any space before the accent
                // word must already be at the end of lead.
                append(lead)
                withStyle(SpanStyle(color = colors.accent, textDecoration = TextDecoration.Underline)) {
                    append(accentWord)
                }
            }
            // The help anchor sits on the heading, so inside a sub-panel this frame registers no
            // help topic of its own.
            Text(
                heading,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .helpTopic(helpTopic, helpConditions),
                color = colors.text,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = headerFont,
                textAlign = TextAlign.Center,
                lineHeight = 40.sp,
            )
        }
        // The explainer sits outside the scrolling column, so it stays in place while the body
        // scrolls.
        Text(
            explainer,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            color = colors.muted,
            fontSize = 13.sp,
            fontFamily = bodyFont,
            lineHeight = 19.sp,
            textAlign = TextAlign.Center,
        )
        // Body + hint share one scrollable column; weight(1f, fill = false)
        // keeps the button row below anchored at the bottom.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(top = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            body()
            // The hint comes after the body inside the scroll, so it is reached only by scrolling
            // past a long body.
            Text(
                hint,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = bodyFont,
                lineHeight = 17.sp,
            )
        }
        // A fixed 54dp height with fillMaxSize on each button keeps one or two buttons at the same
        // height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 22.dp)
                .height(54.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,        ) {
            // Outlined secondary only pairs with a primary; alone, the lone action
            // reads as the filled button.
            if (primary != null) {
                // Both buttons take weight(1f), so a pair splits the row equally around the 10dp
                // gap; a lone filled button spans the full width.
                OutlinedButton(
                    onClick = secondary.onClick,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = colors.muted,
                    ),
                    border = BorderStroke(1.dp, colors.border),
                ) {
                    Text(secondary.label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
                }
            }
            // With no primary, the one filled button takes both label and click from secondary, so
            // the pair always comes from the same action.
            val filled = primary ?: secondary
            Button(
                onClick = filled.onClick,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
            ) {
                // Background-colored text on the accent container gives the filled button its
                // contrast.
                Text(filled.label, color = colors.background, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
            }
        }
    }
}
