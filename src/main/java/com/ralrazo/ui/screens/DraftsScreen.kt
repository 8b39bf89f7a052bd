/*
 * Renders the stored drafts as a scrolling list where tapping a row resumes that draft and its
 * Remove button deletes it with an undo toast. Removal is a two-step flow: onRemove(id) returns
 * the removed draft or null, and a non-null result becomes the single pending removal shown in the
 * toast. That pending removal ends in exactly one of two ways: undo hands it to onUndoRemove,
 * while dismissing the toast, removing another draft or leaving the screen hands it to
 * onRemovalSettled. Private helpers draw the row, its colour mark, the count caption and the empty
 * message, all styled from LocalCalendarColors and LocalBodyFontFamily.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.drafts.StoredDraft
import com.ralrazo.drafts.draftStatusLine
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import com.ralrazo.ui.components.UndoToast
import com.ralrazo.ui.screens.sharing.FootnoteCard
import com.ralrazo.ui.screens.sharing.RemoveButton
import com.ralrazo.ui.screens.sharing.SharingLead

/**
 * Drafts — events you started and didn't finish. Tapping a row resumes it; a
 * draft is kept until it is finished or removed.
 */
@Composable
fun DraftsScreen(
    drafts: List<StoredDraft>,
    nowMillis: Long,
    onResume: (StoredDraft) -> Unit,
    onRemove: (String) -> StoredDraft?,
    onUndoRemove: (StoredDraft) -> Unit,
    onRemovalSettled: (StoredDraft) -> Unit = {},
) {
    val c = LocalCalendarColors.current

    // One removal can sit under the toast at a time; tapping the next Remove
    // commits the previous one.
    var removed by remember { mutableStateOf<StoredDraft?>(null) }
    // The dispose callback is created once, so it reads the callback through this holder; without
    // it, leaving the screen would call whatever onRemovalSettled was passed on the first
    // composition.
    val latestSettled = rememberUpdatedState(onRemovalSettled)
    // With key Unit this effect is set up once; on leaving composition a removal still under the
    // toast is settled, so it is not left without either undo or settle.
    DisposableEffect(Unit) {
        onDispose { removed?.let(latestSettled.value) }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(c.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            HelpScreenTopic("screen.drafts")
            ScreenHeadingWithHelp(
                modifier = Modifier.padding(top = 26.dp),
                contentAlignment = Alignment.TopCenter,
            ) { Text("Drafts") }
            Spacer(Modifier.height(12.dp))
            SharingLead(
                "Everything you started and have not finished. " +
                    "Tap one to carry on where you left off."
            )
            Spacer(Modifier.height(22.dp))

            // With no drafts only the empty message shows, and the caption and footnote are
            // skipped.
            if (drafts.isEmpty()) {
                NothingUnfinished()
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // DraftsCaption uppercases this, so three drafts read "DRAFTS · 3".
                    DraftsCaption("Drafts · ${drafts.size}")
                    drafts.forEach { draft ->
                        DraftRow(
                            draft = draft,
                            nowMillis = nowMillis,
                            onClick = { onResume(draft) },
                            onRemove = {
                                val gone = onRemove(draft.id)
                                if (gone != null) {
                                    // A null result from onRemove leaves the toast untouched.
                                    // Otherwise the earlier pending draft is settled before being
                                    // replaced: remove A, then B, and A is settled while the toast
                                    // now offers undo for B.
                                    removed?.let(latestSettled.value)
                                    removed = gone
                                }
                            },
                        )
                    }
                }
                Spacer(Modifier.height(22.dp))
                FootnoteCard("Drafts stay on this phone and are kept until you finish or " +
                    "remove them. Cancel on a form throws its draft away.")
            }
            // Extra empty space at the end of the scrolling content, shown whether or not the list
            // is empty.
            Spacer(Modifier.height(120.dp))
        }
    }

    // Composed after the Box, so the toast draws above the list. Both exits clear removed, so the
    // dispose handler cannot settle the same draft a second time; undo does not call
    // onRemovalSettled.
    removed?.let { gone ->
        UndoToast(
            message = "${gone.title.ifBlank { "Untitled Event" }} removed.",
            key = gone.id,
            onUndo = {
                onUndoRemove(gone)
                removed = null
            },
            onDismiss = {
                latestSettled.value(gone)
                removed = null
            },
        )
    }
}

/**
 * A single draft: its colour [DraftMark], the title and a status line.
 * Tapping anywhere on the row calls [onClick]; Remove calls [onRemove].
 */
@Composable
private fun DraftRow(
    draft: StoredDraft,
    nowMillis: Long,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    // isBlank also treats whitespace-only titles as untitled, which switches the title to muted
    // semibold "Untitled Event".
    val untitled = draft.title.isBlank()

    // Clipping comes before background, border and clickable, so the fill and touch ripple follow
    // the 13dp rounded shape. Padding comes last, so the padded edge is still part of the tap
    // target.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(c.surface)
            .border(1.dp, c.border, RoundedCornerShape(13.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DraftMark(draft.colourHex)
        Spacer(Modifier.width(11.dp))
        // Weight gives the text column the width left over after the mark and the Remove button,
        // so a long title ellipsizes rather than pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                draft.title.ifBlank { "Untitled Event" },
                color = if (untitled) c.muted else c.text,
                fontSize = 15.sp,
                fontWeight = if (untitled) FontWeight.SemiBold else FontWeight.Bold,
                fontFamily = body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 5dp accent dot placed before the status text returned by draftStatusLine.
                Box(modifier = Modifier.size(5.dp).clip(CircleShape)
                    .background(c.accent))
                Spacer(Modifier.width(6.dp))
                Text(
                    draftStatusLine(draft, nowMillis),
                    color = c.muted,
                    fontSize = 11.5.sp,
                    fontFamily = body,
                    lineHeight = 16.sp,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        RemoveButton(
            subject = draft.title.ifBlank { "Untitled Event" },
            onClick = onRemove,
        )
    }
}

/** The finished event's colour for a draft that carries one, or an empty ring. */
@Composable
private fun DraftMark(colourHex: String?) {
    val c = LocalCalendarColors.current
    // A null colourHex skips fromHex; a null result from either step falls through to the empty
    // ring below.
    val colour = colourHex?.let { Colour.fromHex(it) }
    // Both branches share this 34dp circular clip and differ only in border versus solid fill.
    val size = Modifier.size(34.dp).clip(CircleShape)
    if (colour == null) {
        Box(modifier = size.border(1.5.dp, c.faint, CircleShape))
    } else {
        Box(modifier = size.background(colour.asComposeColor()))
    }
}

/**
 * Section caption, uppercased and letter-spaced, inset 4dp to line up with the rows.
 */
@Composable
private fun DraftsCaption(text: String) {
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    Text(
        text.uppercase(),
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp),
        color = c.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = body,
        letterSpacing = 0.9.sp,
    )
}

/**
 * Centred muted message shown in place of the list when there are no drafts.
 */
@Composable
private fun NothingUnfinished() {
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    Text(
        "Nothing unfinished.\nAnything you start and leave lands here.",
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
        color = c.muted,
        fontSize = 13.5.sp,
        fontFamily = body,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp,
    )
}
