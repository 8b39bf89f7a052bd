package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_right

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalTitleFontFamily
import com.ralrazo.help.HelpButton
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

// ── Shared event-detail chrome ─
//
// The centered event title (tapped to edit it in place), the kind/status
// eyebrow, the soft colour divider, the top strip, the help buttons and the
// detail cards' rows.

/** The event title size, for the host's own text field. */
val EventTitleFontSize = 32.sp

/**
 * The kind/status eyebrow: small, bold, 1.2sp letter-spacing, centered.
 * [modifier] defaults to the full width.
 */
@Composable
fun EventEyebrow(
  label: String,
  modifier: Modifier = Modifier.fillMaxWidth(),
) {
  val colors   = LocalCalendarColors.current
  val bodyFont = LocalBodyFontFamily.current

  Text(
    text = label,
    modifier = modifier,
    color = colors.faint, fontSize = 11.sp, fontWeight = FontWeight.Bold,
    fontFamily = bodyFont, letterSpacing = 1.2.sp,
    // A wrapping label fills the measured width so a multi-line label
    // centres as a stack.
    textAlign = TextAlign.Center,
  )
}

/**
 * A tap-through eyebrow: [lead], then the upper-cased [baseTitle] and a
 * chevron. Tapping the line calls [onClick].
 */
@Composable
fun VariantEyebrow(
  baseTitle: String,
  lead: String,
  modifier: Modifier = Modifier,
  onClick: () -> Unit,
) {
  val colors   = LocalCalendarColors.current
  val bodyFont = LocalBodyFontFamily.current
  // Paired with indication = null, so a tap shows no press feedback. The source is remembered so
  // it persists across recompositions.
  val src      = remember { MutableInteractionSource() }

  Row(
    modifier = modifier
      .fillMaxWidth()
      .clickable(interactionSource = src, indication = null, onClick = onClick),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      lead,
      color = colors.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
      fontFamily = bodyFont, letterSpacing = 1.2.sp,
    )
    Spacer(Modifier.width(6.dp))
    // weight(1f, fill = false) lets a long title shrink and ellipsize while the lead and chevron
    // keep their size. A short title still takes only its own width, so Arrangement.Center keeps
    // the whole group centred.
    Text(
      baseTitle.uppercase(),
      modifier = Modifier.weight(1f, fill = false),
      color = colors.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
      fontFamily = bodyFont, letterSpacing = 1.2.sp,
      maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
    Icon(
      painterResource(Res.drawable.chevron_right),
      null,
      modifier = Modifier.size(13.dp),
      tint = colors.accent,
    )
  }
}

/**
 * The event title style — title font, 32sp, semi-bold, `"liga" 0` and
 * `--title-tracking`. Shared by the read-mode [CenteredTitle] and the edit-mode
 * text fields, so typing a long title wraps on screen exactly where the stored
 * title will render.
 */
@Composable
fun eventTitleStyle(): TextStyle {
  return TextStyle(
    fontSize      = EventTitleFontSize,
    fontWeight    = FontWeight.SemiBold,
    fontFamily    = LocalTitleFontFamily.current,
    fontFeatureSettings = "liga 0",
    letterSpacing = (-0.005).em,    // --title-tracking: -0.005em
    textAlign     = TextAlign.Center,
    lineHeight    = 37.sp,          // ≈ 1.15 × 32sp
  )
}

/**
 * The centered display title. Double-tapping it calls [onDoubleTap]; while
 * [isEditing], a single-line text field takes the title's place, and the
 * underline confirms the tap target. Confirms on Done, or when the field loses
 * focus after having had it.
 */
@Composable
fun CenteredTitle(
  title: String,
  isEditing: Boolean,
  onDoubleTap: () -> Unit,
  onTitleChange: (String) -> Unit,
  onConfirm: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = LocalCalendarColors.current
  // Focus the field the moment edit starts. The requester is bound to the
  // field itself via .focusRequester.
  val focusReq = remember { FocusRequester() }
  // Confirm only on a blur that follows focus within this edit session; the
  // flag is reset whenever editing starts or ends.
  var hadFocus by remember { mutableStateOf(false) }
  // The flag is cleared when an edit ends too. When the field attaches it reports an unfocused
  // state before this effect runs, and a flag still true from the last edit would turn that
  // report into an immediate confirm.
  LaunchedEffect(isEditing) {
    hadFocus = false
    if (isEditing) focusReq.requestFocus()
  }
  if (isEditing) {
    androidx.compose.material3.TextField(
      value = title,
      onValueChange = onTitleChange,
      modifier = modifier
        .fillMaxWidth()
        .focusRequester(focusReq)
        .onFocusChanged { fs ->
          when {
            // Recording focus arms the blur-confirm below for this edit session.
            fs.isFocused -> hadFocus = true
            // A blur confirms only after this session's field has been focused. The first
            // unfocused callback, delivered before requestFocus takes effect, falls through both
            // branches and does nothing.
            hadFocus -> onConfirm()
          }
        },
      // Render with the same font/size/weight as the read-mode text below so
      // entering edit mode doesn't make the title jump.
      textStyle = eventTitleStyle(),
      // Single-line: make the keyboard's confirm action Done so tapping it
      // confirms.
      keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
        imeAction = ImeAction.Done,
      ),
      keyboardActions = androidx.compose.foundation.text.KeyboardActions(
        onDone = {
          onConfirm()
        },
      ),
      singleLine = true,
      colors = androidx.compose.material3.TextFieldDefaults.colors(
        focusedTextColor    = colors.text,
        unfocusedTextColor  = colors.text,
        focusedContainerColor   = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        focusedIndicatorColor   = colors.accent,     // the underline = tap target
        unfocusedIndicatorColor = Color.Transparent,
        cursorColor = colors.accent,
      ),
    )
  } else {
    // The tap detector is keyed on title, so it restarts whenever the title text changes.
    Text(
      title,
      modifier = modifier.fillMaxWidth().pointerInput(title) { detectTapGestures(onDoubleTap = { onDoubleTap() }) },
      color = colors.text,
      style = eventTitleStyle(),
    )
  }
}

/**
 * The colour divider under the eyebrow — the kind colour, faded to
 * transparent at both ends.
 */
@Composable
fun EventColourDivider(color: Color) {
  // The 0.24 and 0.76 stops keep the middle 52% solid. On a 300dp width the colour is full from
  // 72dp to 228dp, and each end fades over 72dp.
  Box(
    Modifier.fillMaxWidth()
      .height(3.dp)
      .clip(RoundedCornerShape(3.dp))
      .background(
        Brush.horizontalGradient(
          0f to Color.Transparent, 0.24f to color, 0.76f to color,
          1f to Color.Transparent,
        )
      )
  )
}

/**
 * The detail screen's top strip, [DetailTopStripHeight] tall. An optional
 * [trailing] slot is aligned to its end.
 */
@Composable
fun DetailTopStrip(trailing: (@Composable () -> Unit)? = null) {
  Box(
    Modifier.fillMaxWidth().height(DetailTopStripHeight),
    contentAlignment = Alignment.CenterEnd,
    content = { trailing?.invoke() },
  )
}

/**
 * The height of DetailTopStrip. It is kept as a top-level value so other layouts can refer to the
 * strip's height.
 */
val DetailTopStripHeight = 10.dp

/**
 * The help button at the top end of the detail screen, offset by the scroll
 * position so it moves with the scrolled content.
 */
@Composable
fun BoxScope.DetailHelpButton(scroll: ScrollState) {
  // The offset lambda reads the scroll during layout, so scrolling moves the button without
  // recomposing. At scroll.value 120 the button is placed 120px higher, keeping pace with the
  // content beneath it.
  HelpButton(
    modifier = Modifier
      .align(Alignment.TopEnd)
      .offset { androidx.compose.ui.unit.IntOffset(0, -scroll.value) }
      .padding(top = 2.dp),
  )
}

/**
 * The help button for screens with a floating close button at the top end:
 * it sits beside that button.
 */
@Composable
fun BoxScope.DetailHelpButtonBesideClose() {
  // The 50dp end padding keeps the button clear of the floating close button at the same top end.
  HelpButton(
    modifier = Modifier
      .align(Alignment.TopEnd)
      .padding(top = 9.dp, end = 50.dp),
  )
}

/**
 * Declares which help topic the open screen is, for help mode. Nothing
 * renders; the topic is set in a side effect after composition. Does nothing
 * when no help mode is provided.
 */
@Composable
fun DetailScreenHelpTopic(topic: String) {
  val help = com.ralrazo.help.LocalHelpMode.current ?: return
  // SideEffect runs after every successful composition, so the topic is set again on each
  // recomposition. With no LocalHelpMode the early return skips it.
  androidx.compose.runtime.SideEffect { help.screenTopic = topic }
}

/**
 * The variant eyebrow's help coordinate — the `page.eyebrow-edited` /
 * `page.eyebrow-variant` topic for the [VariantEyebrow] tap-through.
 */
fun variantEyebrowHelp(singleInstance: Boolean): Modifier =
  Modifier.helpTopic(if (singleInstance) "page.eyebrow-edited" else "page.eyebrow-variant")

/**
 * A small, bold, letter-spaced muted section heading above a card's rows,
 * with 8dp of air above it and 10dp below it.
 */
@Composable
fun SectionLabel(text: String) {
  val colors = LocalCalendarColors.current
  Text(
    text,
    modifier = Modifier.padding(top = 8.dp, bottom = 10.dp),
    color = colors.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold,
    fontFamily = LocalBodyFontFamily.current, letterSpacing = 1.sp,
  )
}

/** A "+ Add" [DetailHeaderPill]. */
@Composable
fun DetailAddPill(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  DetailHeaderPill("+ Add", onClick, modifier)
}

/**
 * A rounded accent pill with a bold accent label. It is tappable over its full padded area.
 */
@Composable
fun DetailHeaderPill(
  label: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = LocalCalendarColors.current
  // The clip comes before background and clickable, so the fill and the press feedback both follow
  // the 9dp corners. The padding is added after clickable, so the pill's padding is tappable too.
  val pillModifier = modifier
    .clip(RoundedCornerShape(9.dp))
    .background(colors.accentBg)
    .clickable(onClick = onClick)
  // The padding lies inside the clipped, tappable area, so a 12sp label gets a 13dp by 7dp margin
  // within the pill.
  Box(pillModifier.padding(horizontal = 13.dp, vertical = 7.dp), Alignment.TopStart) {
    Text(
      label,
      color = colors.accent,
      fontSize = 12.sp, fontWeight = FontWeight.Bold,
      fontFamily = LocalBodyFontFamily.current,
    )
  }
}

/**
 * An icon detail row in a bordered card. [iconRes] is shown on an accent
 * plate. With an [onClick] the card becomes a tap target carrying a
 * chevron_right and the value is limited to one line.
 */
@Composable
fun DetailValueRow(
  iconRes: DrawableResource,
  label: String,
  value: String,
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null,
) {
  val colors   = LocalCalendarColors.current
  val bodyFont = LocalBodyFontFamily.current

  // The order of modifiers sets the geometry. The 9dp bottom padding comes before clip, background
  // and border, so the gap sits outside the card and is not tappable. The inner 14/12dp padding
  // comes after clickable, so the whole card, padding included, is the tap target.
  val rowModifier = modifier
    .fillMaxWidth()
    // 9dp gap below each card.
    .padding(bottom = 9.dp)
    .clip(RoundedCornerShape(13.dp))
    .background(colors.surface)
    .border(1.dp, colors.border, RoundedCornerShape(13.dp))
    .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    .padding(horizontal = 14.dp, vertical = 12.dp)

  Row(rowModifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    // 34.dp icon plate with 10.dp corners
    Box(
      Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(colors.accentBg),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        painterResource(iconRes), contentDescription = null,
        // 18.dp icon inside the 34.dp plate
        modifier = Modifier.size(18.dp), tint = colors.accent,
      )
    }
    Column(modifier = Modifier.weight(1f)) {
      Text(
        label,
        color = colors.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        fontFamily = bodyFont, letterSpacing = 0.5.sp,
      )
      Text(
        value,
        color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
        maxLines = if (onClick != null) 1 else 12,
        overflow = TextOverflow.Ellipsis,
      )
    }
    if (onClick != null) {
      // The chevron is shown only when the card is tappable, matching the clickable added to
      // rowModifier above.
      Icon(
        painterResource(Res.drawable.chevron_right),
        contentDescription = null, modifier = Modifier.size(16.dp),
        tint = colors.faint,
      )
    }
  }
}
