/*
 * Shows a full-screen overlay of stacked sub-panels taken from a SubPanelHostState, sliding it in
 * from the right while the host reports it is open. Each entry in host.entries becomes an opaque
 * column with a back-button header, an optional title and optional content; entries are composed
 * in list order, so later ones paint over earlier ones. Whenever the entry count changes while
 * open, focus is cleared and the soft keyboard hidden. The title puts its final word in the accent
 * colour, underlined.
 */
package com.ralrazo.ui.sheets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.ui.adaptive.clickable

/**
 * Null when nothing is provided up the tree; being static, replacing the provided value recomposes
 * everything below the provider.
 */
val LocalSubPanelHost = staticCompositionLocalOf<SubPanelHostState?> { null }

@Composable
fun SubPanelOverlay(host: SubPanelHostState?) {
    // A null host composes nothing, not even the animation wrapper.
    host ?: return
    val colors = LocalCalendarColors.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Keyed on the entry count, so it reruns on each push or pop; e.g. going from 1 to 2 entries
    // while open forces focus off and hides the keyboard, while a change made when closed does
    // nothing.
    LaunchedEffect(host.entries.size) {
        if (host.isOpen) {
            focusManager.clearFocus(force = true)
            keyboard?.hide()
        }
    }

    // The lambdas return the full width, so the panel starts and ends one whole width to the right
    // of its resting place.
    AnimatedVisibility(
        visible = host.isOpen,
        enter = slideInHorizontally { it },
        exit = slideOutHorizontally { it },
    ) {
        ComposedAfterTheSheets(Modifier.fillMaxSize()) {
            host.entries.forEach { entry ->
                val interaction = remember { MutableInteractionSource() }
                // The empty click handler consumes taps on the panel background so they do not
                // fall through to whatever lies beneath.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colors.bg)
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                        ) {},
                ) {
                    SubPanelHeader(title = entry.title, onBack = { entry.onBack() })
                    // A null content leaves just the header; content runs with this Column as its
                    // receiver scope.
                    entry.content?.invoke(this)
                }
            }
        }
    }
}

// Composes the content in its own subcomposition and places it over the full available size.
@Composable
private fun ComposedAfterTheSheets(modifier: Modifier, content: @Composable () -> Unit) {
    // Uses a single slot keyed by Unit and lays out at the maximum width and height, so it needs
    // bounded constraints.
    SubcomposeLayout(modifier) { constraints ->
        val placed = subcompose(Unit) {
            Box(Modifier.fillMaxSize()) {
                content()
            }
        }.map { it.measure(constraints) }
        layout(constraints.maxWidth, constraints.maxHeight) {
            // Every measured child sits at the top-left, stacked over each other.
            placed.forEach { it.place(0, 0) }
        }
    }
}

@Composable
private fun SubPanelHeader(title: String?, onBack: () -> Unit) {
    // The back button is pinned to the start edge while the title is centred across the full
    // width.
    Box(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 10.dp)) {
        SubPanelBackButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 20.dp),
        )
        if (title != null) {
            // The 64dp side padding keeps the centred title clear of the button, which ends at 20
            // + 32 = 52dp.
            Box(Modifier.fillMaxWidth().padding(horizontal = 64.dp), contentAlignment = Alignment.Center) {
                SubPanelTitle(title)
            }
        }
    }
}

@Composable
private fun SubPanelTitle(text: String) {
    val colors = LocalCalendarColors.current
    val headerFont = LocalHeaderFontFamily.current
    // For "Edit event" the split gives "Edit " in the text colour and "event" in accent; with no
    // space, as in "Settings", leading is empty and the whole text is accented.
    val lastSpace = text.lastIndexOf(' ')
    val leading = if (lastSpace >= 0) text.substring(0, lastSpace + 1) else ""
    val trailing = if (lastSpace >= 0) text.substring(lastSpace + 1) else text
    Text(
        text = buildAnnotatedString {
            withStyle(SpanStyle(color = colors.text)) { append(leading) }
            withStyle(SpanStyle(color = colors.accent, textDecoration = TextDecoration.Underline)) {
                append(trailing)
            }
        },
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = headerFont,
    )
}

@Composable
private fun SubPanelBackButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    Box(
        modifier = modifier
            .size(32.dp)
            .clip(RoundedCornerShape(9.dp))
            .border(1.dp, colors.border, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Two strokes meet at 32% width and half height, forming a left-pointing chevron; on this
        // 14dp canvas the tip sits near (4.5dp, 7dp).
        Canvas(Modifier.size(14.dp)) {
            // The 2dp stroke is converted to pixels with the current density so it stays the same
            // visual thickness.
            val sw = 2.dp.toPx()
            drawLine(colors.muted, Offset(size.width * 0.62f, size.height * 0.20f), Offset(size.width * 0.32f, size.height * 0.50f), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(colors.muted, Offset(size.width * 0.32f, size.height * 0.50f), Offset(size.width * 0.62f, size.height * 0.80f), strokeWidth = sw, cap = StrokeCap.Round)
        }
    }
}
