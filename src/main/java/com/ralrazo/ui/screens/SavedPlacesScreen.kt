/*
 * Shows the saved places and lets the user rename or delete one through a dialog.
 * SavedPlacesScreen reads the store from LocalSavedPlaces and hands its places to the stateless
 * SavedPlacesContent. It also keeps the place picked for editing in remembered state. A click on a
 * row sets that state, which opens SavePlaceDialog, and confirm, delete or dismiss clear it again.
 * SavedPlacesContent draws only from its arguments and the colour and font locals, so the previews
 * can feed it fixed lists.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data.location.LocalSavedPlaces
import com.ralrazo.data.location.SavedPlace
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.MoreScreenHeader
import com.ralrazo.ui.components.SavePlaceDialog
import com.ralrazo.ui.components.SettingsListRow
import com.ralrazo.ui.components.SettingsListSection

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * « Lieux enregistrés » : renommer ou supprimer un lieu nommé, depuis un clic
 * sur sa rangée de la liste.
 */
@Composable
fun SavedPlacesScreen() {
    val store = LocalSavedPlaces.current
    // Le lieu retenu pour la boîte de modification (null : pas de boîte ouverte).
    var editing by remember { mutableStateOf<SavedPlace?>(null) }
    // The list is composed before the dialog, so it stays in place underneath while a place is
    // being edited.
    SavedPlacesContent(places = store.places, onEdit = { editing = it })
    // Returning early composes no dialog while nothing is picked. The local val captures the
    // picked place, so the lambdas below act on that place's id.
    val place = editing ?: return
    // Each of the three outcomes sets editing back to null, so the next recomposition takes the
    // early return above and the dialog disappears. Rename and delete address the store by id, not
    // by name.
    SavePlaceDialog(
        title        = "Edit Place",
        place        = place.location.displayText,
        onDismiss    = { editing = null },
        onConfirm    = { name ->
            store.rename(place.id, name)
            editing = null
        },
        initialName  = place.name,
        onDelete     = {
            store.delete(place.id)
            editing = null
        },
    )
}

/**
 * Construction statique (testable en preview) : la liste des lieux nommés avec un clic
 * pour les modifier, ou un état vide qui dit où ajouter — depuis l'adresse, pas ici.
 */
@Composable
fun SavedPlacesContent(
    places: List<SavedPlace>,
    onEdit: (SavedPlace) -> Unit,
) {
    // Colours and the body font come from composition locals, so a caller must provide at least
    // the colours, as the previews do.
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HelpScreenTopic("screen.saved-places")
        MoreScreenHeader("Saved Places", null, modifier = Modifier.padding(bottom = 24.dp))

        Spacer(Modifier.height(28.dp))

        // With an empty list, the section and its trailing 12 dp spacer are both skipped. The
        // empty-state text then sits directly under the 28 dp gap.
        if (places.isNotEmpty()) {
            SettingsListSection {
                // One row per place, in list order. The click hands the whole SavedPlace to
                // onEdit, not just its name.
                places.forEach { place ->
                    SettingsListRow(
                        label = place.name,
                        inter = inter,
                        detail = place.location.displayText,
                        onClick = { onEdit(place) },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // Rappel de confidentialité (le nom ne voyage jamais avec l'événement).
        // État vide : le chemin vers le premier lieu, qui passe par l'adresse et non
        // par cet écran.
        Text(
            text       = if (places.isEmpty())
                "Nothing saved yet. Pick an address on an event's Location sheet, " +
                    "then tap Save under it."
            else
                "Saved places stay on this phone. An event shared with someone shows " +
                    "them the address, never your name for it.",
            color      = colors.muted,
            fontSize   = 12.sp,
            fontFamily = inter,
            lineHeight = 18.sp,
        )
    }
}

// ═══════════════════════════════════════════════════════════════════════════════
// Previews
// ═══════════════════════════════════════════════════════════════════════════════

@Preview
@Composable
private fun SavedPlaces_Preview() {
    // Only the colour scheme is provided here. No saved-places store is needed because the content
    // takes the list as an argument.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        SavedPlacesContent(
            places = listOf(
                SavedPlace(
                    "home", "Home",
                    com.ralrazo.data.location.Location(
                        "Sampleville", 45.0, 5.0,
                    ),
                ),
                SavedPlace(
                    "work", "Work",
                    com.ralrazo.data.location.Location("Paris · Châtelet", 48.861, 2.351),
                ),
            ),
            onEdit = {},
        )
    }
}

@Preview
@Composable
private fun SavedPlaces_Empty_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // An empty list takes the other branch of the text below the header, showing where a first
        // place can be added.
        SavedPlacesContent(places = emptyList(), onEdit = {})
    }
}
