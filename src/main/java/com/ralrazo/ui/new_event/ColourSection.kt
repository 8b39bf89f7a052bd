/*
 * Draws a collapsible colour section for the new-event form. A header row shows the current swatch
 * and label and flips a local `open` flag, which drives the chevron rotation, header styling and
 * an animated panel holding `HsvColorPicker`. On first composition in auto mode, it computes a
 * suggested colour off the main thread with `getDefaultColour`. That function gathers the colours
 * of all stored events for the current theme and passes them, with the theme's sand background, to
 * `VoronoiColourFinder`. Every change leaves through `onStateChange` as a copied
 * `NewEventFormState`, and the composable itself holds only the `open` flag.
 */
package com.ralrazo.ui.new_event

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.darkSandColors
import com.ralrazo.data.EventRepository
import com.ralrazo.lightSandColors
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localCalendarThemeMode
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.VoronoiColourFinder
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.inputs.HsvColorPicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Passed as the fallback argument to `VoronoiColourFinder.defaultColour` in `getDefaultColour`.
 */
private val fallbackColour = Colour(100, 100, 100)

@Composable
fun ColourSection(
    state: NewEventFormState,
    repository: EventRepository,
    onStateChange: (NewEventFormState) -> Unit,
) {
    val colors    = localCalendarColors.current
    val bodyFont  = localBodyFontFamily.current
    val theme     = localCalendarThemeMode.current

    // Starts collapsed and lives only in `remember`, so the panel closes again if this composable
    // leaves composition.
    var open by remember { mutableStateOf(false) }
    // Animates between 0° and 180°. A damping ratio below 1 lets the chevron overshoot slightly
    // before settling.
    val chevronAngle by animateFloatAsState(
        targetValue = if (open) 180f else 0f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 300f),
        label = "chevron",
    )

    // When open, the bottom corners are square so the header joins the panel below, whose top
    // corners are square and bottom corners rounded.
    val headerShape = if (open) RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                      else RoundedCornerShape(12.dp)

    // Auto-select a distinct colour on first appearance (when auto mode is on).
    LaunchedEffect(Unit) {
        // The effect is keyed on `Unit`, so it runs once per entry into composition. If auto mode
        // is off, the user's existing colour is left alone.
        if (!state.isEventColourAuto) return@LaunchedEffect
        // `getDefaultColour` reads every event from the repository, so it runs on the `Default`
        // dispatcher. It then resumes in the effect's scope before reporting back.
        val suggested = withContext(Dispatchers.Default) {
            getDefaultColour(theme, repository)
        }

        // Copies the state captured when the effect launched and sets `isEventColourAuto` again,
        // so the Auto badge stays visible next to the suggestion.
        onStateChange(state.copy(eventColour = suggested, isEventColourAuto = true))
    }

    Column {
        // ── Collapsed header ─────────────────────────────────────────────────
        val source = remember { MutableInteractionSource() }

        // Open and closed styles switch together. Open uses `surface` with an `accent` border,
        // closed uses `surface2` with a plain `border`. Tapping anywhere on the row toggles
        // `open`.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(headerShape)
                .background(if (open) colors.surface else colors.surface2)
                .border(1.5.dp, if (open) colors.accent else colors.border, headerShape)
                .clickable(source, null) { open = !open }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Colour swatch
                ColourSwatch(colour = state.eventColour.asComposeColor())
                Spacer(Modifier.width(2.dp))

                Text(
                    "Event Colour",
                    color = if (open) colors.accent else colors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                    letterSpacing = 0.1.sp,
                )
            }
            // Uses `accent` when open and `faint` when closed, matching the label colour change
            // above.
            ColourSectionChevron(chevronAngle, if (open) colors.accent else colors.faint)
        }

        // ── Expanded picker ──────────────────────────────────────────────────
        AnimatedVisibility(
            visible = open,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            // Clips and borders with the same bottom-rounded shape, so the 1.5dp accent border
            // follows the clipped outline and continues the header's border.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(bottomStart = 12.dp, bottomEnd = 12.dp))
                    .background(colors.surface)
                    .border(
                        1.5.dp,
                        colors.accent,
                        RoundedCornerShape(bottomStart = 12.dp, bottomEnd = 12.dp),
                    )
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "EVENT COLOUR",
                        color = colors.muted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = bodyFont,
                        letterSpacing = 0.12.sp,
                    )
                    if (state.isEventColourAuto) {
                        AutoBadge(bodyFont, colors)
                    }
                }

                // Keyed on state so the lambda copies the latest form state rather than the one
                // from its first composition. A manual pick sets colourPickedByUser and leaves
                // isEventColourAuto as it is. A blank title labels the swatch "Event".
                HsvColorPicker(
                    colour = state.eventColour,
                    onColorChanged = remember(onStateChange, state) {
                        { newColour: Colour -> onStateChange(state.copy(eventColour = newColour, colourPickedByUser = true)) }
                    },
                    currentTheme = theme,
                    tagName = state.title.ifBlank { "Event" },
                )
            }
        }
    }
}

/**
 * Called from `ColourSection` inside `withContext(Dispatchers.Default)` because it loads all
 * events synchronously.
 */
fun getDefaultColour(theme: ThemeColourTransformer.Theme, repository: EventRepository): Colour {
    // Any theme other than `DARK` uses the light sand background.
    val bgColour = if (theme == ThemeColourTransformer.Theme.DARK)
        Colour(darkSandColors.bg) else Colour(lightSandColors.bg)

    val finder = VoronoiColourFinder(bgColour)
    // Each event's colour is resolved for the current theme, so the search compares colours in the
    // same theme as the background. An empty repository gives an empty list.
    val existingColours = repository.getAllRawEvents().map { it.eventColour.colourForTheme(theme) }
    // Logs every used colour as hex at debug level, joined with the default ", " separator.
    Logger.debug(LogTags.COLOUR, "Used colours: ${existingColours.joinToString { it.hex }}")

    return finder.defaultColour(existingColours, fallbackColour)
}

// ─── Private composables ──────────────────────────────────────────────────────

@Composable
private fun ColourSwatch(colour: Color) {
    // A 14dp filled circle with a 1dp white outline at 40% alpha, which keeps its edge visible
    // when the colour is close to the header background.
    Box(
        Modifier
            .size(14.dp)
            .background(colour, CircleShape)
            .border(1.dp, Color.White.copy(alpha = 0.4f), CircleShape),
    )
}

@Composable
private fun AutoBadge(bodyFont: FontFamily, colors: CalendarColors) {
    // A translucent accent fill (12% alpha) behind accent-coloured text gives a tinted pill
    // without a border.
    Box(
        modifier = Modifier
            .background(
                colors.accent.copy(alpha = 0.12f),
                RoundedCornerShape(4.dp),
            )
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        Text(
            "Auto",
            color = colors.accent,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
        )
    }
}

@Composable
private fun ColourSectionChevron(angle: Float, tint: Color) {
    // `rotate` draws around the centre of the 16dp box, so the 180° state flips the chevron in
    // place.
    Canvas(modifier = Modifier.rotate(angle).size(16.dp)) {
        // The 2dp stroke is converted to pixels with the current density. Round caps and joins
        // soften the ends and the tip.
        val strokePx = 2.dp.toPx()
        val stroke   = Stroke(strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val path = Path().apply {
            // The three points form a V that points down. For a 16dp canvas they are (4, 6), (8,
            // 10) and (12, 6) dp, so a 180° rotation makes it point up.
            moveTo(size.width * 0.25f, size.height * 0.375f)
            lineTo(size.width * 0.50f, size.height * 0.625f)
            lineTo(size.width * 0.75f, size.height * 0.375f)
        }
        drawPath(path, tint, style = stroke)
    }
}
