/*
 * Shows the Settings sub-screen where the user keeps the names they use for each person they share
 * their calendar with. OtherNamesScreen holds two pieces of Compose state, the shared people and
 * the names, fills them from the repository when it first composes, and passes them to
 * OtherNamesContent as plain values. Every save, rename or remove goes through change, which runs
 * the repository action in a coroutine and then reloads both lists, so the screen shows what the
 * repository holds rather than patching local state. OtherNamesContent groups names under each
 * person by memberId and keeps one NameEdit in state to decide which dialog, if any, is open.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.Tab
import com.ralrazo.categories.PartnerName
import com.ralrazo.models.SharingMember
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.NameDialog
import com.ralrazo.ui.components.PersonInitial
import com.ralrazo.ui.screens.sharing.FootnoteCard
import com.ralrazo.ui.screens.sharing.RemoveButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.ui.tooling.preview.Preview

/*
 * "Other Names" sub-screen of Settings - the names the person calls the
 * people they've shared their calendar with ("the missus", "Ali"), so
 * phrases like "except when my wife is busy" can be matched to the right
 * person.
 */

private suspend fun reload(
    state: CalendarState,
    people: MutableState<List<SharingMember>>,
    names: MutableState<List<PartnerName>>,
) {
    // Reads both lists one after the other; members with isSelf set are dropped, so the user never
    // gets a block of names for themselves.
    val repository = state.repository
    people.value = repository.getSharingMembers().filterNot { it.isSelf }
    names.value = repository.getPartnerNames()
}

/**
 * The action runs before the reload inside the same coroutine, so the reload sees the action's
 * result; if the action throws, the coroutine ends there and the lists are not reloaded.
 */
private fun change(
    scope: CoroutineScope,
    state: CalendarState,
    people: MutableState<List<SharingMember>>,
    names: MutableState<List<PartnerName>>,
    action: suspend () -> Unit,
) {
    // The scope comes from rememberCoroutineScope, so a change still running when the screen
    // leaves composition is cancelled with it.
    scope.launch {
        action()
        reload(state, people, names)
    }
}

/** Settings tab for mapping spoken names onto shared people. */
@Composable
fun OtherNamesScreen(state: CalendarState) {
    val scope = rememberCoroutineScope()

    // Both lists start empty, so until the first reload finishes the screen shows the lead text
    // for having no shared people.
    val people = remember { mutableStateOf(emptyList<SharingMember>()) }
    val names = remember { mutableStateOf(emptyList<PartnerName>()) }

    // Keyed on Unit, the load runs once when the screen enters composition and not on
    // recomposition; a different state passed later would not trigger a new load.
    LaunchedEffect(Unit) { reload(state, people, names) }

    OtherNamesContent(
        people = people.value,
        names = names.value,
        onSave = { name ->
            change(scope, state, people, names) {
                savePartnerName(state, name)
            }
        },
        onRename = { old, new ->
            change(scope, state, people, names) {
                replacePartnerName(state, old, new)
            }
        },
        onRemove = { name ->
            change(scope, state, people, names) { removePartnerName(state, name) }
        },
        onBack = { state.currentTab = Tab.Settings },
    )
}

/**
 * The screen's body, taking plain parameters so previews can render it
 * without a CalendarState.
 */
@Composable
fun OtherNamesContent(
    people: List<SharingMember>,
    names: List<PartnerName>,
    onSave: (PartnerName) -> Unit,
    onRename: (PartnerName, PartnerName) -> Unit,
    onRemove: (PartnerName) -> Unit,
    onBack: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // Null means no dialog is open; an Add or Rename value picks which dialog EditNameDialog
    // shows, and the dialog's dismiss sets it back to null.
    val editing = remember { mutableStateOf<NameEdit?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Text(
            text = "Other Names",
            color = colors.text,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalHeaderFontFamily.current,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        // The lead text depends only on whether there are people, not on whether any names exist
        // yet.
        Lead(
            if (people.isEmpty())
                "You don't share your calendar with anyone yet. When you do, the names you call them go here."
            else "When you type \u201cexcept when my wife is busy\u201d, these tell Calendite who you mean."
        )
        Spacer(Modifier.height(20.dp))

        for (person in people) {
            // Names are matched to people by memberId; in the first preview Alice gets "wife" and
            // "ali" and Mum gets "mother". A name whose memberId matches no listed person is not
            // shown anywhere.
            val personNames = names.filter { it.memberId == person.memberId }
            // Add and tapping a name only open a dialog through editing; onRemove is handed
            // straight down, so the remove button in a row deletes without going through a dialog.
            PersonNames(
                person = person,
                names = personNames,
                onAdd = { editing.value = NameEdit.Add(person) },
                onEdit = { name -> editing.value = NameEdit.Rename(person, name) },
                onRemove = onRemove,
            )
            Spacer(Modifier.height(18.dp))
        }

        FootnoteCard(
            "These names stay on your phone and your own linked devices. They are never sent to the people they name."
        )

        Spacer(Modifier.height(18.dp))
        Text(
            text = "Back",
            color = colors.accent,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalBodyFontFamily.current,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clickable { onBack() },
        )
        // Leaves 120dp of empty scroll space below the Back link.
        Spacer(Modifier.height(120.dp))
    }

    // The dialog is composed after the Column rather than inside it, so it is not part of the
    // scrolled content.
    editing.value?.let { dialog ->
        EditNameDialog(
            edit = dialog,
            onDismiss = { editing.value = null },
            onSave = onSave,
            onRename = onRename,
            onRemove = onRemove,
        )
    }
}

@Composable
private fun Lead(text: String) {
    val colors = LocalCalendarColors.current
    Text(
        text = text,
        color = colors.muted,
        fontSize = 14.sp,
        fontFamily = LocalBodyFontFamily.current,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
        lineHeight = 21.sp,
    )
}

/** One shared person's block: their initial badge, then the names they answer to. */
@Composable
private fun PersonNames(
    person: SharingMember,
    names: List<PartnerName>,
    onAdd: () -> Unit,
    onEdit: (PartnerName) -> Unit,
    onRemove: (PartnerName) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    // Header: who these names belong to.
    Row(
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonInitial(person.displayName)
        Text(
            text = person.displayName.uppercase(),
            color = colors.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 1.4.sp,
        )
    }

    // The same 13dp rounded shape is used for the clip and the border, and the clip comes before
    // the background, so the surface colour and the rows inside stay within the rounded outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(13.dp)),
    ) {
        for (name in names) {
            // clickable comes before padding, so the whole row including its padding responds to a
            // tap and opens the rename dialog.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onEdit(name) }
                    .padding(start = 14.dp, top = 11.dp, end = 12.dp, bottom = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = name.name,
                    color = colors.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                    modifier = Modifier.weight(1f),
                )
                RemoveButton(subject = name.name, onClick = { onRemove(name) })
            }
            // A divider follows every name, including the last, which separates the names from the
            // Add row.
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colors.divider,
                modifier = Modifier.padding(start = 14.dp),
            )
        }
        // The Add row is always drawn, so a person with no names yet still shows a card with just
        // this row.
        Text(
            text = "+  Add a Name",
            color = colors.accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onAdd() }
                .padding(horizontal = 14.dp, vertical = 13.dp),
        )
    }
}

/** Add a name for the edited person, or change or remove one of their existing names. */
@Composable
private fun EditNameDialog(
    edit: NameEdit,
    onDismiss: () -> Unit,
    onSave: (PartnerName) -> Unit,
    onRename: (PartnerName, PartnerName) -> Unit,
    onRemove: (PartnerName) -> Unit,
) {
    // Both cases carry the person, so the title works the same for adding and renaming; "Alice
    // Smith" gives "Alice", and a one-word name such as "Mum" comes back whole because
    // substringBefore returns the full string when there is no space.
    val personName = when (edit) {
        is NameEdit.Add -> edit.person.displayName
        is NameEdit.Rename -> edit.person.displayName
    }
    // Only the first word of the display name goes in the title.
    val firstName = personName.substringBefore(' ')

    // Add builds a new PartnerName for the person's memberId; Rename passes the old PartnerName
    // with the new one so the caller can replace it. Each confirm or delete calls its callback and
    // then onDismiss, which closes the dialog. Capitalisation is turned off so phrases like "the
    // missus" are not capitalised by the keyboard.
    when (edit) {
        is NameEdit.Add -> NameDialog(
            title = "Add a Name for $firstName",
            subtitle = "As you'd say it: \u201cthe missus\u201d, \u201cAli\u201d.",
            onDismiss = onDismiss,
            onConfirm = { text ->
                onSave(PartnerName(memberId = edit.person.memberId, name = text))
                onDismiss()
            },
            capitalisation = KeyboardCapitalization.None,
        )
        is NameEdit.Rename -> NameDialog(
            title = "Change a Name for $firstName",
            subtitle = "As you'd say it: \u201cthe missus\u201d, \u201cAli\u201d.",
            initialName = edit.name.name,
            onDismiss = onDismiss,
            onConfirm = { text ->
                onRename(edit.name, PartnerName(memberId = edit.person.memberId, name = text))
                onDismiss()
            },
            onDelete = {
                onRemove(edit.name)
                onDismiss()
            },
            capitalisation = KeyboardCapitalization.None,
        )
    }
}

/**
 * The ids match the memberIds used in the preview names below, which is what lets the grouping by
 * memberId place each name under its person.
 */
private val previewAlice = SharingMember("alice", "Alice Smith", "")
private val previewMum = SharingMember("mum", "Mum", "")

/** Two people, three names between them - one person with two. */
@Preview
@Composable
private fun OtherNamesPreview() {
    // Renders Alice's card with two name rows and Mum's with one; the callbacks do nothing, so
    // only the layout can be checked.
    OtherNamesContent(
        people = listOf(previewAlice, previewMum),
        names = listOf(
            PartnerName("alice", "wife"),
            PartnerName("alice", "ali"),
            PartnerName("mum", "mother"),
        ),
        onSave = {},
        onRename = { _, _ -> },
        onRemove = {},
        onBack = {},
    )
}

/** No shares yet, so no people to name. */
@Preview
@Composable
private fun OtherNamesNoOnePreview() {
    // With no people, the no-shares lead text shows and the column holds only the heading,
    // footnote and Back link.
    OtherNamesContent(
        people = emptyList(),
        names = emptyList(),
        onSave = {},
        onRename = { _, _ -> },
        onRemove = {},
        onBack = {},
    )
}
