/*
 * Shows the app's third-party licences screen. The stateful entry point loads the library and
 * model-credit lists once, reads theme and URI values from composition locals, and passes them
 * with two callbacks to a stateless content composable. That content shows a loading message until
 * the libraries arrive. It then shows one rounded list of library rows and, when credits exist, a
 * labelled section of model-credit rows. Each row opens a licence link if one is known, falls back
 * to a website link, and cannot be tapped when it has neither.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.Tab
import com.ralrazo.lightSandColors
import com.ralrazo.about.Licence
import com.ralrazo.about.ModelCredit
import com.ralrazo.about.ModelCredits
import com.ralrazo.about.ThirdPartyLibraries
import com.ralrazo.about.ThirdPartyLibrary
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.MoreScreenHeader
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Third-party licences. Lists the libraries and model credits the app uses,
 * each row linking to its licence.
 */
@Composable
fun LicencesScreen(state: CalendarState) {
    // Null means "not loaded yet". Only a null libraries value makes the content show "Loading…".
    // A null modelCredits value just leaves out the credits section.
    var libraries by remember { mutableStateOf<List<ThirdPartyLibrary>?>(null) }
    var modelCredits by remember { mutableStateOf<List<ModelCredit>?>(null) }
    // Keying on Unit runs the loads once while the screen stays in composition, not on every
    // recomposition. runCatching turns a failed load into an empty list, so a failure still ends
    // the loading state instead of leaving "Loading…" on screen.
    LaunchedEffect(Unit) {
        libraries = runCatching { ThirdPartyLibraries.load() }.getOrElse { emptyList() }
        modelCredits = runCatching { ModelCredits.load() }.getOrElse { emptyList() }
    }

    // Composition locals can only be read during composition, so the handler is captured here for
    // the onOpen lambda to use later.
    val uriHandler = LocalUriHandler.current
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current

    // onBack sets the current tab to About. onOpen discards any exception thrown by openUri, for
    // example when nothing can handle the link, so a bad URI does not crash the screen.
    LicencesContent(
        colors = colors,
        inter = inter,
        headerFont = headerFont,
        libraries = libraries,
        modelCredits = modelCredits,
        onBack = { state.currentTab = Tab.About },
        onOpen = { uri -> runCatching { uriHandler.openUri(uri) } },
    )
}

/**
 * This stateless form takes every value as a parameter, so the preview can call it with fixed
 * lists and no CalendarState.
 */
@Composable
internal fun LicencesContent(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    libraries: List<ThirdPartyLibrary>?,
    modelCredits: List<ModelCredit>?,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
    ) {
        HelpScreenTopic("screen.licences")
        MoreScreenHeader(title = "Licences", onBack = onBack)

        Spacer(Modifier.height(12.dp))
        Text(
            text = "Calendite is built on these libraries. " +
                "Tap one to read its licence.",
            color = colors.muted,
            fontSize = 13.sp,
            fontFamily = inter,
        )
        Spacer(Modifier.height(16.dp))

        // An empty but non-null list still takes the else branch and shows an empty surface, not
        // the loading text.
        if (libraries == null) {
            Text(
                text = "Loading…",
                color = colors.muted,
                fontSize = 14.sp,
                fontFamily = inter,
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.surface),
            ) {
                // LazyColumn rejects duplicate keys, so library coordinates must be unique. They
                // must also not equal any credit name, because both kinds of key share this one
                // list.
                items(libraries, key = { it.coordinates }) { library ->
                    LibraryRow(library, colors, inter, onOpen)
                }
                // The label and the credit rows appear only when the credits list is non-null and
                // has at least one entry.
                if (!modelCredits.isNullOrEmpty()) {
                    item { SectionLabel("Models and Data", colors, inter) }
                    items(modelCredits, key = { it.name }) { credit ->
                        ModelCreditRow(credit, colors, inter, onOpen)
                    }
                }
                // This spacer is the last list item, so it adds 16dp of surface below the final
                // row inside the clipped, rounded background.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

@Composable
internal fun LibraryRow(
    library: ThirdPartyLibrary,
    colors: CalendarColors,
    inter: FontFamily,
    onOpen: (String) -> Unit,
) {
    // The first licence with a non-null url wins. For licences [A(url=null), B(url="x")] the
    // result is "x". If no licence has a url, the library website is used. If that is also null,
    // the row gets no click handler.
    val destination = library.licences.firstNotNullOfOrNull { it.url } ?: library.website
    Column {
        // clickable is applied before padding, so the whole padded row, not just the text,
        // responds to taps.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (destination != null) Modifier.clickable { onOpen(destination) }
                    else Modifier,
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(
                text = library.name,
                color = colors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
            )
            Text(
                text = subtitle(library),
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = inter,
            )
        }
        // Every row, including the last, draws its own divider. The 16dp start inset lines it up
        // with the row text.
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            thickness = 0.5.dp,
            color = colors.divider,
        )
    }
}

/** A muted section heading row splitting the libraries from the models below. */
@Composable
private fun SectionLabel(text: String, colors: CalendarColors, inter: FontFamily) {
    // The text is shown in upper case: "Models and Data" becomes "MODELS AND DATA".
    Text(
        text = text.uppercase(),
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 3.dp),
        color = colors.muted,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = inter,
        letterSpacing = 0.9.sp,
    )
}

@Composable
internal fun ModelCreditRow(
    credit: ModelCredit,
    colors: CalendarColors,
    inter: FontFamily,
    onOpen: (String) -> Unit,
) {
    // A credit's licence URL is preferred over its general URL. If both are null, the row is not
    // clickable.
    val destination = credit.licenceUrl ?: credit.url
    Column {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (destination != null) Modifier.clickable { onOpen(destination) }
                    else Modifier,
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(
                text = credit.name,
                color = colors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
            )
            // The subtitle puts the licence name and the credited party on one line, separated by
            // " · ".
            Text(
                text = "${credit.licence} · ${credit.by}",
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = inter,
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            thickness = 0.5.dp,
            color = colors.divider,
        )
    }
}

/** The licences joined by ", ", followed by the version when known, separated by " · ". */
private fun subtitle(library: ThirdPartyLibrary): String {
    // Licence names are joined in list order. If there are no licences, or every name is blank,
    // the text becomes "Licence not declared".
    val licences = library.licences
        .joinToString(", ", transform = Licence::name)
        .ifBlank { "Licence not declared" }

    // listOfNotNull drops a null version. Licences [MIT, Apache-2.0] with version "1.2" give "MIT,
    // Apache-2.0 · 1.2". No licences and no version give just "Licence not declared".
    return listOfNotNull(licences, library.version).joinToString(" · ")
}

/**
 * Passing empty lists rather than null makes the preview show the loaded layout: the intro text
 * over an empty surface, not the loading message.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun LicencesScreen_Preview() {
    // The light colour set is provided and then read back through LocalCalendarColors.current,
    // which is the same way the real screen obtains its colours.
    CompositionLocalProvider(
        LocalCalendarColors provides lightSandColors,
    ) {
        LicencesContent(
            colors = LocalCalendarColors.current,
            inter = FontFamily.Default,
            headerFont = FontFamily.Default,
            libraries = emptyList(),
            modelCredits = emptyList(),
            onBack = {},
            onOpen = {},
        )
    }
}
