package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.HelpLayer
import com.ralrazo.ui.adaptive.clickable

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Asks whether an edit to a recurring event applies to every event or only
 * to this one.
 */
@Composable
fun EditScopeDialog(
  eventName: String,
  /**
   * Names this occurrence, so the second button reads "Just {label}". Null
   * falls back to "Just This One".
   */
  occurrenceLabel: String?,
  onEveryEvent: () -> Unit,
  /** Applies the change to this occurrence only. */
  onJustThisOne: () -> Unit,
  onDismiss: () -> Unit,
) {
  val colors = LocalCalendarColors.current
  // The event name is highlighted in the accent colour.
  val body = buildAnnotatedString {
    append("Do you want to change every ")
    withStyle(
      SpanStyle(
        color = colors.accent,
        fontWeight = FontWeight.Bold,
      )
    ) { append(eventName) }
    append(", or only this one?")
  }
  // For example, occurrenceLabel "Monday" gives "Just Monday", and null gives "Just This One". The
  // label is inserted exactly as given.
  val secondary = occurrenceLabel?.let { label -> "Just $label" } ?: "Just This One"
  // secondaryLabel is never null here, so both choices and cancel always show.
  ScopeDialog(
    title = "Every Event Or Just This One?",
    body = body,
    primaryLabel = "Every Event",
    onPrimary = onEveryEvent,
    secondaryLabel = secondary,
    onSecondary = onJustThisOne,
    onDismiss = onDismiss,
    roomForHelpButton = true,
  )
}

/**
 * Variant of [EditScopeDialog] that also offers changing this and all future
 * events.
 */
@Composable
fun EditScopeDialog(
  eventName: String,
  /**
   * Names this occurrence, so the third button reads "Just {label}". Null
   * falls back to "Just This One".
   */
  occurrenceLabel: String?,
  onEveryEvent: () -> Unit,
  /** Applies the change from this occurrence onward. */
  onThisAndFuture: () -> Unit,
  /** Applies the change to this occurrence only. */
  onJustThisOne: () -> Unit,
  onDismiss: () -> Unit,
) {
  val colors = LocalCalendarColors.current
  val body = buildAnnotatedString {
    append("Change every ")
    withStyle(
      SpanStyle(
        color = colors.accent,
        fontWeight = FontWeight.Bold,
      )
    ) { append(eventName) }
    append(", from here onward, or only this one?")
  }
  // This is the same fallback as in the two-choice overload, but here the label goes on the third
  // button, after "This and Future Events".
  val tertiary = occurrenceLabel?.let { label -> "Just $label" } ?: "Just This One"
  ScopeDialog(
    title = "Which Events Should Change?",
    body = body,
    primaryLabel = "Every Event",
    onPrimary = onEveryEvent,
    secondaryLabel = "This and Future Events",
    onSecondary = onThisAndFuture,
    tertiaryLabel = tertiary,
    onTertiary = onJustThisOne,
    onDismiss = onDismiss,
    roomForHelpButton = true,
  )
}

/**
 * Asks before moving a single occurrence of an event whose times are set by
 * its repeat.
 *
 * - **Just {occurrenceLabel}** - move only that occurrence.
 * - **Change The Repeat** - change the repeat instead.
 */
@Composable
fun MoveOneTimeDialog(
  eventName: String,
  occurrenceLabel: String,
  newStart: String,
  onJustThisOne: () -> Unit,
  onChangeRepeat: () -> Unit,
  onDismiss: () -> Unit,
) {
  val colors = LocalCalendarColors.current
  val body = buildAnnotatedString {
    append("Every time of ")
    withStyle(
      SpanStyle(
        color = colors.accent,
        fontWeight = FontWeight.Bold,
      )
    ) { append(eventName) }
    // occurrenceLabel is non-null here because it also forms the primary button "Just
    // {occurrenceLabel}", with no fallback as in EditScopeDialog.
    append(" is set by its repeat. Move only $occurrenceLabel to $newStart?")
  }
  // Moving just this occurrence is the primary choice; changing the repeat is the secondary one.
  ScopeDialog(
    title = "Move Just This One?",
    body = body,
    primaryLabel = "Just $occurrenceLabel",
    onPrimary = onJustThisOne,
    secondaryLabel = "Change The Repeat",
    onSecondary = onChangeRepeat,
    onDismiss = onDismiss,
    detail = "To move them all, change the repeat.",
  )
}

/**
 * Asks from when a change to an event's repeat applies.
 *
 * - From [fromLabel] - the new repeat applies from there; earlier ones keep
 *   the old repeat.
 * - Every Event - the whole series gets the new repeat.
 */
@Composable
fun RepeatScopeDialog(
  eventName: String,
  fromLabel: String,
  /** Words the text in times within a day rather than days. */
  withinDay: Boolean = false,
  onFromHere: () -> Unit,
  onEveryEvent: () -> Unit,
  onDismiss: () -> Unit,
) {
  val colors = LocalCalendarColors.current
  val body = buildAnnotatedString {
    append("Change how ")
    withStyle(
      SpanStyle(
        color = colors.accent,
        fontWeight = FontWeight.Bold,
      )
    ) { append(eventName) }
    // withinDay switches "day" to "time" in the body and "Days" to "Times" in the caption. With
    // fromLabel "Monday" and withinDay false, this reads "…repeats from Monday on, or for every
    // day it has been?" and the caption reads "Days before Monday keep the old repeat."
    append(" repeats from $fromLabel on, or for every ${if (withinDay) "time" else "day"} it has been?")
  }
  // Spelled out under the choice: earlier ones keep the old repeat.
  val detail = "${if (withinDay) "Times" else "Days"} before $fromLabel keep the old repeat."
  ScopeDialog(
    title = "From When?",
    body = body,
    primaryLabel = "From $fromLabel",
    onPrimary = onFromHere,
    secondaryLabel = "Every Event",
    onSecondary = onEveryEvent,
    onDismiss = onDismiss,
    detail = detail,
  )
}

/**
 * Asks whether to change when a repeating event ends, or leave it be.
 */
@Composable
fun SeriesEndDialog(
  eventName: String,
  /** How it ends now, shown after the event name. */
  now: String,
  /** What the change would make of it, shown after [now]. */
  withChange: String,
  /** Caption under the body. */
  detail: String,
  onChangeEnd: () -> Unit,
  onLeaveIt: () -> Unit,
  onDismiss: () -> Unit,
) {
  val colors = LocalCalendarColors.current
  ScopeDialog(
    title = "When Should It End?",
    body = buildAnnotatedString {
      withStyle(
        SpanStyle(
          color = colors.accent,
          fontWeight = FontWeight.Bold,
        )
      ) { append(eventName) }
      // now and withChange are joined with single spaces after the name, and nothing else is
      // added, so callers supply their own punctuation. The preview gives "Morning Run ends on
      // Friday and would end on Sunday."
      append(" $now $withChange")
    },
    primaryLabel = "Change When It Ends",
    onPrimary = onChangeEnd,
    secondaryLabel = "Leave It Be",
    onSecondary = onLeaveIt,
    onDismiss = onDismiss,
    detail = detail,
  )
}

/**
 * The shared shell of these dialogs: a card with a centred title and body and
 * a stack of full-width buttons, the cancel button last.
 *
 * [primaryColour] replaces the accent fill of the primary button; its label
 * then turns white.
 * [detail] is a muted, centred caption under the body.
 * [eyebrow] is an optional small-caps line in the accent colour above the
 * title.
 * [content] sits between the body and the buttons.
 */
@Composable
fun ScopeDialog(
  title: String,
  body: AnnotatedString,
  primaryLabel: String,
  onPrimary: () -> Unit,
  secondaryLabel: String?,
  onSecondary: () -> Unit,
  onDismiss: () -> Unit,
  detail: String? = null,
  /** Extra top and bottom padding, leaving room for the help button. */
  roomForHelpButton: Boolean = false,
  /** A third button between the secondary and cancel; shown only with [onTertiary]. */
  tertiaryLabel: String? = null,
  onTertiary: (() -> Unit)? = null,
  primaryColour: Color? = null,
  /** Whether the primary button can be pressed; it is dimmed when not. */
  primaryEnabled: Boolean = true,
  /** The bottom button's label. */
  cancelLabel: String = "Cancel",
  eyebrow: String? = null,
  content: (@Composable ColumnScope.() -> Unit)? = null,
) {
  val colors = LocalCalendarColors.current
  val bodyFont = LocalBodyFontFamily.current

  // DisableSelection wraps the whole Dialog, so none of the dialog's text can be selected.
  DisableSelection {
    Dialog(onDismissRequest = onDismiss) {
      HelpLayer {
        // With roomForHelpButton the card gets 30dp on top and 28dp below instead of the usual
        // 20dp, leaving space for the help button.
        Column(
          modifier = Modifier
            .width(320.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(16.dp))
            .padding(
              start = 20.dp,
              top = if (roomForHelpButton) 30.dp else 20.dp,
              end = 20.dp,
              bottom = if (roomForHelpButton) 28.dp else 20.dp,
            ),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          // The eyebrow is upper-cased here, so callers may pass any case. The 0.66sp letter
          // spacing is 6% of the 11sp size.
          if (eyebrow != null) {
            // Small caps in the accent colour, above the title.
            Text(
              text = eyebrow.uppercase(),
              modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
              color = colors.accent,
              fontSize = 11.sp,
              fontWeight = FontWeight.Bold,
              letterSpacing = 0.66.sp,
              textAlign = TextAlign.Center,
              fontFamily = bodyFont,
            )
          }
          Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = colors.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            fontFamily = bodyFont,
          )

          Text(
            text = body,
            modifier = Modifier
              .fillMaxWidth()
              .padding(top = 10.dp),
            color = colors.text,
            fontSize = 14.5.sp,
            lineHeight = 22.sp,
            textAlign = TextAlign.Center,
            fontFamily = bodyFont,
          )

          if (detail != null) {
            Text(
              text = detail,
              modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
              color = colors.muted,
              fontSize = 12.sp,
              lineHeight = 18.sp,
              textAlign = TextAlign.Center,
              fontFamily = bodyFont,
            )
          }
          // Extra content runs in the card's ColumnScope, below the body and detail and above the
          // buttons. The buttons' 20dp top padding separates it from them.
          content?.invoke(this)

          Column(
            modifier = Modifier
              .fillMaxWidth()
              .padding(top = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
          ) {
            // With a custom primaryColour the label is always white rather than colors.onAccent,
            // so that fill must contrast with white. Only this button honours primaryEnabled; the
            // others are always pressable.
            ScopeButton(
              label = primaryLabel,
              background = primaryColour ?: colors.accent,
              contentColour = if (primaryColour == null) colors.onAccent else Color.White,
              onClick = onPrimary,
              enabled = primaryEnabled,
            )
            // A null secondaryLabel hides this button, but onSecondary must still be passed; it is
            // then never called.
            if (secondaryLabel != null) {
              ScopeButton(
                label = secondaryLabel,
                background = Color.Transparent,
                contentColour = colors.accent,
                onClick = onSecondary,
                borderColour = colors.accent,
              )
            }
            // The third button appears only when both its label and its handler are given; a label
            // without onTertiary is dropped. When shown, it sits after the secondary button and
            // before cancel.
            if (tertiaryLabel != null && onTertiary != null) {
              ScopeButton(
                label = tertiaryLabel,
                background = Color.Transparent,
                contentColour = colors.accent,
                onClick = onTertiary,
                borderColour = colors.accent,
              )
            }
            // Cancel is always the last button and calls onDismiss, the same handler the dialog
            // gets for its own dismiss requests, so callers handle one way out.
            ScopeButton(
              label = cancelLabel,
              background = Color.Transparent,
              contentColour = colors.muted,
              onClick = onDismiss,
              borderColour = colors.border,
            )
          }
        }
      }
    }
  }
}

/**
 * Confirms a drag that changes an event's hours, or moves it when [moved] is
 * set.
 *
 * - Change Hours / Move: confirm.
 * - Cancel: dismiss.
 */
@Composable
fun ConfirmHoursDialog(
  eventName: String,
  newHours: String,
  oldHours: String,
  onConfirm: () -> Unit,
  onDismiss: () -> Unit,
  moved: Boolean = false,
) {
  val colors = LocalCalendarColors.current
  val bodyFont = LocalBodyFontFamily.current

  DisableSelection {
    Dialog(onDismissRequest = onDismiss) {
      HelpLayer {
        // This card repeats ScopeDialog's layout with a flat 20dp padding and no detail, eyebrow
        // or extra buttons. A change to the shared card look needs making here and in
        // ConfirmEditDialog too.
        Column(
          modifier = Modifier
            .width(320.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(16.dp))
            .padding(20.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          // moved changes the title, the verb in the body and the confirm label together.
          Text(
            text = if (moved) "Move It?" else "Change Its Hours?",
            modifier = Modifier.fillMaxWidth(),
            color = colors.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            fontFamily = bodyFont,
          )

          Text(
            text = buildAnnotatedString {
              withStyle(
                SpanStyle(
                  color = colors.accent,
                  fontWeight = FontWeight.Bold,
                )
              ) { append(eventName) }
              // This reads "{eventName} will run {newHours} instead of {oldHours}.", or "will move
              // to" when moved. Only the new hours are bold; the old hours stay plain.
              append(if (moved) " will move to " else " will run ")
              withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(newHours) }
              append(" instead of $oldHours.")
            },
            modifier = Modifier
              .fillMaxWidth()
              .padding(top = 10.dp),
            color = colors.text,
            fontSize = 14.5.sp,
            lineHeight = 22.sp,
            textAlign = TextAlign.Center,
            fontFamily = bodyFont,
          )

          Column(
            modifier = Modifier
              .fillMaxWidth()
              .padding(top = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
          ) {
            ScopeButton(
              label = if (moved) "Move" else "Change Hours",
              background = colors.accent,
              contentColour = LocalCalendarColors.current.onAccent,
              onClick = onConfirm,
            )
            ScopeButton(
              label = "Cancel",
              background = Color.Transparent,
              contentColour = colors.muted,
              onClick = onDismiss,
              borderColour = colors.border,
            )
          }
        }
      }
    }
  }
}

/**
 * Asks before editing an event.
 *
 * - Edit: confirm.
 * - Cancel: dismiss.
 */
@Composable
fun ConfirmEditDialog(
  eventName: String,
  onConfirm: () -> Unit,
  onDismiss: () -> Unit,
) {
  val colors = LocalCalendarColors.current
  val bodyFont = LocalBodyFontFamily.current

  DisableSelection {
    Dialog(onDismissRequest = onDismiss) {
      HelpLayer {
        // This card has the same layout as ConfirmHoursDialog, with one confirm button above
        // cancel.
        Column(
          modifier = Modifier
            .width(320.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(16.dp))
            .padding(20.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          Text(
            text = "Edit This Event?",
            modifier = Modifier.fillMaxWidth(),
            color = colors.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            fontFamily = bodyFont,
          )
          Text(
            text = buildAnnotatedString {
              append("Are you sure you want to edit ")
              withStyle(
                SpanStyle(
                  color = colors.accent,
                  fontWeight = FontWeight.Bold,
                )
              ) { append(eventName) }
              append("?")
            },
            modifier = Modifier
              .fillMaxWidth()
              .padding(top = 10.dp),
            color = colors.text,
            fontSize = 14.5.sp,
            lineHeight = 22.sp,
            textAlign = TextAlign.Center,
            fontFamily = bodyFont,
          )
          Column(
            modifier = Modifier
              .fillMaxWidth()
              .padding(top = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
          ) {
            ScopeButton(
              label = "Edit",
              background = colors.accent,
              contentColour = LocalCalendarColors.current.onAccent,
              onClick = onConfirm,
            )
            ScopeButton(
              label = "Cancel",
              background = Color.Transparent,
              contentColour = colors.muted,
              onClick = onDismiss,
              borderColour = colors.border,
            )
          }
        }
      }
    }
  }
}

/**
 * A full-width rounded dialog button, outlined when [borderColour] is given
 * and dimmed when disabled.
 */
@Composable
private fun ScopeButton(
  label: String,
  background: Color,
  contentColour: Color,
  onClick: () -> Unit,
  borderColour: Color? = null,
  enabled: Boolean = true,
) {
  val shape = RoundedCornerShape(12.dp)
  // Without a border colour the button is a plain fill, as the primary button is.
  val borderModifier = if (borderColour != null) {
    Modifier.border(width = 1.dp, color = borderColour, shape = shape)
  } else {
    Modifier
  }
  // Modifier order matters here. Alpha comes first, so the fill, border and label all dim to 40%
  // when disabled. Clip precedes background, so the fill follows the 12dp corners. The border
  // follows the fill, so it is drawn on top of it. Presses are turned off through enabled, not by
  // the dimming.
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height(48.dp)
      .alpha(if (enabled) 1f else 0.4f)
      .clip(shape)
      .background(background)
      .then(borderModifier)
      .clickable(enabled = enabled, onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = label,
      color = contentColour,
      fontSize = 14.5.sp,
      fontWeight = FontWeight.Bold,
      fontFamily = LocalBodyFontFamily.current,
    )
  }
}

// ---- Previews -------------------------------------------------------------
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun EditScopeDialog_Preview() {
  CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
    EditScopeDialog(
      eventName = "Morning Run",
      occurrenceLabel = "Monday",
      onEveryEvent = {},
      onJustThisOne = {},
      onDismiss = {},
    )
  }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun EditScopeDialog_ThisAndFuture_Preview() {
  CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
    // Passing onThisAndFuture selects the three-choice overload.
    EditScopeDialog(
      eventName = "Morning Run",
      occurrenceLabel = "Monday",
      onEveryEvent = {},
      onThisAndFuture = {},
      onJustThisOne = {},
      onDismiss = {},
    )
  }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun ConfirmEditDialog_Preview() {
  CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
    ConfirmEditDialog(
      eventName = "Morning Run",
      onConfirm = {},
      onDismiss = {},
    )
  }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun RepeatScopeDialog_Preview() {
  CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
    RepeatScopeDialog(
      eventName = "Morning Run",
      fromLabel = "Monday",
      onFromHere = {},
      onEveryEvent = {},
      onDismiss = {},
    )
  }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun SeriesEndDialog_Preview() {
  CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
    SeriesEndDialog(
      eventName = "Morning Run",
      now = "ends on Friday",
      withChange = "and would end on Sunday.",
      detail = "Earlier events stay as they are.",
      onChangeEnd = {},
      onLeaveIt = {},
      onDismiss = {},
    )
  }
}
