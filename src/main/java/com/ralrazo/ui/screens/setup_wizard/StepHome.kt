/*
 * Draws the setup wizard step where the user sets a home address. The caller owns the chosen home
 * and gets picks through the callbacks, so changing home moves the screen between two branches.
 * With no home, the screen offers a current-location shortcut. With a home set, it shows a map and
 * a saved confirmation. UseCurrentLocation keeps its own small progress state, requests a position
 * once, looks up a place for it in a coroutine, and hands the result to the same pick callback the
 * address picker uses. Note gives both branches one shared caption style.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.map_pin_filled

import com.ralrazo.CalendarColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data.EventRepository
import com.ralrazo.data.location.Location
import com.ralrazo.data.location.PhotonClient
import com.ralrazo.lightSandColors
import com.ralrazo.locale.currentLanguageTag
import com.ralrazo.location.rememberOneTimeLocation
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.LocationMapPreview
import com.ralrazo.ui.screens.AddressPicker
import com.ralrazo.ui.screens.DottedLabel
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.SecondaryButton
import com.ralrazo.ui.screens.setup_wizard.components.StepHeading
import com.ralrazo.ui.screens.setup_wizard.components.StepIcon
import com.ralrazo.ui.screens.setup_wizard.components.StepSubtitle

import kotlinx.coroutines.launch

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Setup wizard step for the home address. The address picker sets it through [onPick] and
 * clears it through [onClear].
 *
 * With nothing saved it offers the current location as a shortcut; once a home is set it is
 * shown on a map together with a line confirming it was saved.
 */
@Composable
fun StepHome(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    home: Location?,
    repository: EventRepository?,
    onPick: (Location) -> Unit,
    onClear: () -> Unit,
    onContinue: () -> Unit,
    onSkip: () -> Unit,
    inlineButtons: Boolean = true,
    scrollState: ScrollState = rememberScrollState(),
) {
    // The scroll state is a parameter so a caller can own or observe it; by default the column
    // remembers its own.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 22.dp, vertical = 8.dp),
    ) {
        StepIcon(Res.drawable.map_pin_filled, colors)
        StepHeading("Where Is\nYour ", "Home", "?", colors, headerFont)
        StepSubtitle(
            "Address search looks near home first, so the places it finds are ones you might actually go to.",
            colors,
            inter,
        )

        Spacer(Modifier.height(18.dp))

        // The picker gets home only as its starting value. Picks and clears go straight to the
        // caller, which must pass the new home back in for the branch below to change.
        AddressPicker(initial = home, repository = repository, onPick = onPick, onClear = onClear)

        // For example, after onClear the caller passes null, so the map and confirmation leave and
        // the shortcut and privacy note return.
        if (home == null) {
            UseCurrentLocation(colors, inter, onFound = onPick)
            Note("It stays on this phone and is never shared.", colors, inter)
        } else {
            HomeMap(home)
            SavedAsHome(colors, inter)
        }

        // With inlineButtons false nothing is drawn here, so the caller must supply its own way to
        // continue or skip.
        if (inlineButtons) {
            PrimaryButton("Continue", colors, inter, onClick = onContinue)
            SecondaryButton("Skip", colors, inter, onClick = onSkip)
        }
    }
}

/**
 * Reads the current position once, looks up the place there and hands it to [onFound].
 *
 * Shown only where a position can be obtained.
 */
@Composable
private fun UseCurrentLocation(colors: CalendarColors, inter: FontFamily, onFound: (Location) -> Unit) {
    val location = rememberOneTimeLocation()
    // When no position can be obtained, the function returns before drawing anything. That means
    // its privacy note is not shown either.
    if (!location.isAvailable) return
    val client = remember { PhotonClient() }
    val lang = remember { currentLanguageTag() }
    val scope = rememberCoroutineScope()
    // The state starts at IDLE, becomes FINDING on a tap, then ends at FAILED or back at IDLE once
    // the lookup finishes.
    var locating by remember { mutableStateOf(Locating.IDLE) }

    fun find() {
        locating = Locating.FINDING
        // The callback can deliver a null point. In that case no lookup runs and the state still
        // resolves, to FAILED. The work runs in the composition's scope, so it is cancelled if
        // this part leaves the screen.
        location.request { point ->
            scope.launch {
                val suggestion = point?.let { client.placeAt(it, lang) }
                // Tracing both outcomes: a null point or an empty lookup gives FAILED and skips
                // onFound; a found place gives IDLE and then onFound with toLocation(null, null).
                locating = if (suggestion == null) Locating.FAILED else Locating.IDLE
                // onFound is StepHome's onPick, so a result here ends up in the caller's home and
                // switches the screen to the map branch.
                suggestion?.let { onFound(it.toLocation(null, null)) }
            }
        }
    }

    Row(
        modifier = Modifier
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = locating != Locating.FINDING) { find() }
            .padding(horizontal = 4.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.MyLocation, null, modifier = Modifier.size(18.dp), tint = colors.accent)
        if (locating == Locating.FINDING) {
            DottedLabel("Finding your location")
        } else {
            Text("Use Current Location", color = colors.accent, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
        }
    }
    // The failure note stays until the next tap sets the state back to FINDING.
    if (locating == Locating.FAILED) {
        Note("Couldn't find your location. Search for your address instead.", colors, inter)
    }
    Note("Your location is read once to fill this in, and not kept.", colors, inter)
}

/**
 * What was picked, on a map. Nothing is drawn when the place has no coordinates.
 */
@Composable
private fun HomeMap(home: Location) {
    // A location without geo draws no box at all, not even the border, so only the confirmation
    // below appears.
    val geo = home.geo ?: return
    // The border colour comes from the composition local, not from a parameter, so any caller,
    // including the preview, must provide LocalCalendarColors.
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .height(150.dp)
            .clip(shape)
            .border(1.dp, colors.border, shape),
    ) {
        // The dark-map flag is taken from the theme mode composition local, so it follows the app
        // theme rather than the colors passed to StepHome.
        LocationMapPreview(
            geo.latitude,
            geo.longitude,
            home.layer,
            LocalCalendarThemeMode.current == ThemeColourTransformer.Theme.DARK,
            Modifier.fillMaxWidth().height(150.dp),
        )
    }
}

/**
 * Confirms in words that the place was saved as home and where to change it.
 */
@Composable
private fun SavedAsHome(colors: CalendarColors, inter: FontFamily) {
    // The confirmation fills the width on an accent background, unlike the shortcut row, which
    // only wraps its content.
    Row(
        modifier = Modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.accentBg)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp), tint = colors.accent)
        Text(
            buildAnnotatedString {
                append("Saved as ")
                // Only the word Home is bold; the text before and after keeps the regular weight.
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Home") }
                append(". Rename or change it in More, then Saved places.")
            },
            color = colors.text,
            fontSize = 12.5.sp,
            fontFamily = inter,
        )
    }
}

/**
 * This is the shared small muted caption. Its top padding spaces it from whatever row comes just
 * before it.
 */
@Composable
private fun Note(text: String, colors: CalendarColors, inter: FontFamily) {
    Text(
        text,
        modifier = Modifier.padding(top = 6.dp),
        color = colors.muted,
        fontSize = 12.sp,
        fontFamily = inter,
        lineHeight = 18.sp,
    )
}

@Preview(showBackground = true, backgroundColor = 4293450949L)
@Composable
private fun StepHome_Preview() {
    // The same palette is passed both as the colors parameter and through the composition local,
    // because HomeMap reads the local rather than the parameter.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        // home is null here, so the preview shows the empty branch. The shortcut appears only if a
        // position can be obtained where the preview runs.
        StepHome(
            colors = lightSandColors,
            inter = FontFamily.Default,
            headerFont = FontFamily.Default,
            home = null,
            repository = null,
            onPick = {},
            onClear = {},
            onContinue = {},
            onSkip = {},
        )
    }
}
