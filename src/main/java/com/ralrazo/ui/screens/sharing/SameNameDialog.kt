package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.components.PersonInitial
import com.ralrazo.ui.components.ScopeDialog

/** Test tag of the name box for the earlier-joined person in a pair. */
const val SAME_NAME_EARLIER_FIELD = "sameName.earlier"

/** Test tag of the name box for the later-joined person in a pair. */
const val SAME_NAME_LATER_FIELD = "sameName.later"

/** The comparison key for a name: trimmed and lowercased. */
fun sameNameKey(name: String): String = name.trim().lowercase()

/** A person's place in [joinOrder]; people without an entry sort last. */
private fun sameNamePlace(joinOrder: List<String>, person: SharedWithPerson): Int {
    // People missing from joinOrder all share Int.MAX_VALUE, so the id comparison in sameNamePairs
    // is what orders them.
    val index = joinOrder.indexOf(person.id)
    return if (index < 0) Int.MAX_VALUE else index
}

/**
 * The same-name pairs to ask about, in the order they should be asked.
 *
 * People are grouped by [sameNameKey]; each group is ordered by join order, then
 * by id, and neighbours within a group form a pair. Groups are asked in the order
 * their earliest member joined.
 */
fun sameNamePairs(people: List<SharedWithPerson>, joinOrder: List<String>): List<SameNamePair> {
    // Id breaks ties so the order is stable even for people with the same place. For example, with
    // joinOrder ["b", "a"] and people a, b and c named "Sam", "sam " and "SAM", the order is b, a,
    // c.
    val byJoining = compareBy<SharedWithPerson>(
        { sameNamePlace(joinOrder, it) },
        { it.id },
    )
    // Blank names are dropped so that people with no name never form a pair. A group of three
    // gives two overlapping pairs, such as (b, a) and (a, c), so the middle person is asked about
    // twice.
    return people
        .filter { sameNameKey(it.name).isNotEmpty() }
        .groupBy { sameNameKey(it.name) }
        .values
        .filter { it.size > 1 }
        .map { holders -> holders.sortedWith(byJoining) }
        .sortedWith(compareBy { sameNamePlace(joinOrder, it.first()) })
        .flatMap { holders -> holders.zipWithNext { earlier, later -> SameNamePair(earlier, later) } }
}

/**
 * True when [typed] would collide with another name once trimmed and lowercased.
 *
 * The partner counts under what its box holds, or under its current name when
 * that box is blank. [typed] and [partnerTyped] are whatever the two boxes
 * currently hold.
 */
fun nameAlreadyUsed(
    typed: String,
    self: SharedWithPerson,
    partner: SharedWithPerson,
    partnerTyped: String,
    people: List<SharedWithPerson>,
): Boolean {
    val key = sameNameKey(typed)
    // An empty box means keep the name, so it never warns.
    if (key.isEmpty()) return false
    // A blank partner box still counts as the shared name. Typing that name back into this box
    // therefore warns.
    val partnerName = partnerTyped.takeIf { it.isNotBlank() } ?: partner.name
    if (sameNameKey(partnerName) == key) return true
    return people.any { it.id != self.id && it.id != partner.id && sameNameKey(it.name) == key }
}

/**
 * Walks the same-name pairs and asks about them one at a time.
 *
 * @param people every person currently sharing with you
 * @param joinOrder person ids, earliest joined first
 * @param onRename called once per name the user filled in, as (person, typed name)
 */
@Composable
fun SameNameDialogHost(
    people: List<SharedWithPerson>,
    joinOrder: List<String>,
    onRename: (SharedWithPerson, String) -> Unit,
) {
    // Kept without keys so progress through the pairs survives changes to people. New pairs are
    // handed over by the effect below instead.
    val remaining = remember { SameNamePrompt() }
    val pairs = remember(people, joinOrder) { sameNamePairs(people, joinOrder) }
    LaunchedEffect(pairs) { remaining.update(pairs) }

    // With no pair left to ask about, nothing is shown.
    val pair = remaining.current ?: return
    // Keyed so no state survives into the next pair's dialog.
    key(pair.key) {
        SameNameDialog(
            pair = pair,
            people = people,
            counter = if (remaining.total > 1) SameNameText.pairCounter(remaining.position, remaining.total) else null,
            isLast = remaining.isLast,
            onSave = { earlierName, laterName ->
                remaining.saved()
                if (earlierName.isNotBlank()) onRename(pair.earlier, earlierName.trim())
                if (laterName.isNotBlank()) onRename(pair.later, laterName.trim())
            },
            onNotNow = remaining::notNow,
        )
    }
}

/**
 * One dialog asking the user to tell apart a same-name pair.
 *
 * A name box left empty keeps that person's name as it is. Save is enabled once
 * either box holds a name.
 *
 * @param pair the same-name pair being asked about
 * @param people every person currently sharing with you, for collision checks
 * @param counter the pair counter line, or null when there is only one pair
 * @param isLast whether this is the last pair, so the button reads Save rather
 *   than Save And Next
 * @param onSave called with what each name box held when Save was pressed
 * @param onNotNow called when the user picks Not Now
 */
@Composable
fun SameNameDialog(
    pair: SameNamePair,
    people: List<SharedWithPerson>,
    counter: String?,
    isLast: Boolean,
    onSave: (earlierName: String, laterName: String) -> Unit,
    onNotNow: () -> Unit,
) {
    // These start empty for each pair because the caller keys this dialog on the pair.
    var earlierName by remember { mutableStateOf("") }
    var laterName by remember { mutableStateOf("") }
    val canSave = earlierName.isNotBlank() || laterName.isNotBlank()
    ScopeDialog(
        title = SameNameText.title(pair.earlier.name.trim()),
        body = AnnotatedString("They look the same in your lists, so it is easy to choose the wrong one. The names you type show on this phone only and are never sent to anyone."),
        primaryLabel = if (isLast) "Save" else "Save And Next",
        onPrimary = { if (canSave) onSave(earlierName, laterName) },
        onDismiss = {},
        onSecondary = onNotNow,
        secondaryLabel = "Not Now",
        primaryEnabled = canSave,
        eyebrow = counter,
    ) {
        Spacer(Modifier.height(12.dp))
        PersonWithNameBox(
            person = pair.earlier,
            joined = "Joined earlier",
            value = earlierName,
            onValueChange = { earlierName = sanitisePartnerName(it) },
            warn = nameAlreadyUsed(earlierName, pair.earlier, pair.later, laterName, people),
            tag = SAME_NAME_EARLIER_FIELD,
            imeAction = ImeAction.Next,
            onDone = {},
        )
        Spacer(Modifier.height(10.dp))
        PersonWithNameBox(
            person = pair.later,
            joined = "Joined later",
            value = laterName,
            onValueChange = { laterName = sanitisePartnerName(it) },
            warn = nameAlreadyUsed(laterName, pair.later, pair.earlier, earlierName, people),
            tag = SAME_NAME_LATER_FIELD,
            imeAction = ImeAction.Done,
            onDone = { if (canSave) onSave(earlierName, laterName) },
        )
        SmallLine("Leave a name empty to keep it as it is.", modifier = Modifier.padding(top = 12.dp))
    }
}

/** A person chip above the name box it belongs to, so each box is unambiguous. */
@Composable
private fun PersonWithNameBox(
    person: SharedWithPerson,
    joined: String,
    value: String,
    onValueChange: (String) -> Unit,
    warn: Boolean,
    tag: String,
    imeAction: ImeAction,
    onDone: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PersonChip(person, joined)
        NameBox(
            value = value,
            onValueChange = onValueChange,
            onDone = onDone,
            modifier = Modifier.testTag(tag),
            placeholder = person.name,
            warn = warn,
            imeAction = imeAction,
        )
        if (warn) {
            Text(
                "That name is already used",
                modifier = Modifier.padding(horizontal = 2.dp),
                color = LocalCalendarColors.current.accent,
                fontSize = 11.5.sp,
                fontFamily = LocalBodyFontFamily.current,
                lineHeight = 15.sp,
            )
        }
    }
}

/** The avatar, name, and join wording for one of the pair. */
@Composable
private fun PersonChip(person: SharedWithPerson, joined: String) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface2)
            .border(1.dp, colors.border, shape)
            .padding(horizontal = 9.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonInitial(name = person.name, size = 28.dp)
        Column(
            Modifier.padding(start = 9.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                person.name,
                color = colors.text,
                fontSize = 13.5.sp,
                fontFamily = LocalBodyFontFamily.current,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                lineHeight = 17.sp,
            )
            SmallLine(joined)
        }
    }
}

@Composable
private fun SmallLine(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = LocalCalendarColors.current.muted,
        fontSize = 12.sp,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = 17.sp,
    )
}
