/*
 * Shows the user's tags and lets them create, edit or delete one, all on a single screen. A
 * remembered sub-navigation value switches in place between the list and the NewEditTagScreen
 * form. While the form is showing, back returns to the list. A request stored in state.tagToEdit
 * opens that tag's editor once and is then cleared. Saves and deletes go through CalendarState and
 * always return to the list. Two previews render the screen with a new state and with four sample
 * tags.
 */
package com.ralrazo.ui.screens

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.PlatformBackHandler
import com.ralrazo.Tab
import com.ralrazo.lightSandColors
import com.ralrazo.models.EventTag
import com.ralrazo.models.colourForTheme
import com.ralrazo.models.TagDefaults
import com.ralrazo.models.colourForTheme
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.MoreScreenHeader

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * List page for the Manage Tags feature. Pushes [NewEditTagScreen] full-screen
 * when the user taps a row or "+ New Tag".
 */
@Composable
fun TagsScreen(state: CalendarState) {
    val themeMode = LocalCalendarThemeMode.current
    // The value is held with remember only, so it resets to List whenever TagsScreen leaves
    // composition and comes back.
    var subNav by remember { mutableStateOf<TagSubNav>(TagSubNav.List) }
    // The handler is enabled only while a form is open, so on the list a back press is left to
    // other handlers.
    PlatformBackHandler(enabled = subNav != TagSubNav.List) { subNav = TagSubNav.List }

    // Open a specific tag for editing when navigated here from outside.
    // Consumes the request so it fires once.
    LaunchedEffect(state.tagToEdit) {
        // The effect is keyed on tagToEdit, so clearing it below relaunches the effect once; that
        // run finds null and returns at once.
        val id = state.tagToEdit ?: return@LaunchedEffect
        // If no tag has the requested id, subNav is left unchanged, but the request is still
        // cleared.
        state.tags.find { it.id == id }?.let { subNav = TagSubNav.EditTag(it) }
        state.tagToEdit = null
    }

    // The when binds subNav to a local val so the EditTag branch can be smart-cast and read
    // nav.tag.
    when (val nav = subNav) {
        is TagSubNav.List -> TagListContent(
            state = state,
            onNewTag = { subNav = TagSubNav.NewTag },
            onEditTag = { subNav = TagSubNav.EditTag(it) },
        )
        is TagSubNav.NewTag -> NewEditTagScreen(
            existingTag = null,
            existingTags = state.tags,
            onSave = { tag -> state.upsertTag(tag); subNav = TagSubNav.List },
            onCancel = { subNav = TagSubNav.List },
            onRuleToNL = { rule, date -> state.ruleToNL(rule, date) },
            repository = state.repository,
        )
        is TagSubNav.EditTag -> NewEditTagScreen(
            existingTag = nav.tag,
            existingTags = state.tags,
            onSave = { tag -> state.upsertTag(tag); subNav = TagSubNav.List },
            onDelete = { choice -> state.deleteTag(nav.tag.id, choice); subNav = TagSubNav.List },
            onCancel = { subNav = TagSubNav.List },
            onRuleToNL = { rule, date -> state.ruleToNL(rule, date) },
            repository = state.repository,
            countTagEvents = { state.tagEventCounts(nav.tag.id) },
        )
    }
}

/**
 * Lays out the optional "YOUR TAGS" section and then a "+ New Tag" button that is always present,
 * inside one vertically scrolling column. Row taps and the button are passed back to TagsScreen as
 * callbacks.
 */
@Composable
private fun TagListContent(
    state: CalendarState,
    onNewTag: () -> Unit,
    onEditTag: (EventTag) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    val theme = LocalCalendarThemeMode.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
    ) {
        HelpScreenTopic("screen.tags")
        // Back here leaves the tags feature by switching the app tab to More; it does not touch
        // TagsScreen's sub-navigation.
        MoreScreenHeader(title = "Tags", onBack = { state.currentTab = Tab.More })
        Spacer(Modifier.height(28.dp))

        // With no tags, the heading and the card are skipped entirely and only the new-tag button
        // shows.
        if (state.tags.isNotEmpty()) {
            Text(
                "YOUR TAGS",
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                color = colors.muted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                letterSpacing = 0.8.sp,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.surface)
            ) {
                // Rows follow the order of state.tags; each row's click opens that exact tag's
                // editor.
                state.tags.forEachIndexed { idx, tag ->
                    TagListRow(
                        tag = tag,
                        theme = theme,
                        colors = colors,
                        inter = inter,
                        onClick = { onEditTag(tag) },
                    )
                    // A divider goes between rows but not after the last one: with three tags,
                    // only indices 0 and 1 get one.
                    if (idx < state.tags.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 52.dp),
                            thickness = 0.5.dp,
                            color = colors.divider,
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // The border is drawn after clip and background with the same 14dp shape, so the outline
        // follows the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surface)
                .border(1.5.dp, colors.border, RoundedCornerShape(14.dp))
                .clickable(onClick = onNewTag)
                .padding(vertical = 16.dp),
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            Text(
                "+ New Tag",
                color = colors.accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                letterSpacing = 0.3.sp,
            )
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Draws one tag as a clickable row: a colour dot, the name with an optional hint line under it,
 * and a chevron on the right, pushed apart by SpaceBetween.
 */
@Composable
private fun TagListRow(
    tag: EventTag,
    theme: ThemeColourTransformer.Theme,
    colors: com.ralrazo.CalendarColors,
    inter: androidx.compose.ui.text.font.FontFamily,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .background(tag.colourForTheme(theme).asComposeColor(), CircleShape)
                    .border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape),
            )
            Column {
                Text(
                    tag.name,
                    color = colors.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = inter,
                )
                // isAllDay is compared with true because it is nullable; both null and false add
                // nothing. A default rule is added only when it is not blank. The alert count is
                // pluralised: one alarm gives "1 alert", three give "3 alerts".
                val defaultHints = buildList {
                    if (tag.defaults.isAllDay == true) add("All Day")
                    tag.defaults.defaultDslRule?.let { if (it.isNotBlank()) add(it) }
                    if (tag.defaults.alarmNotifications.isNotEmpty()) add("${tag.defaults.alarmNotifications.size} alert${if (tag.defaults.alarmNotifications.size > 1) "s" else ""}")
                }
                // With no defaults set, the hint line is left out and the row shows only the name.
                // For the Birthday sample below the line reads "All Day · 25Dec".
                if (defaultHints.isNotEmpty()) {
                    Text(
                        defaultHints.joinToString(" · "),
                        color = colors.muted,
                        fontSize = 11.sp,
                        fontFamily = inter,
                    )
                }
            }
        }
        Text("›", color = colors.faint, fontSize = 20.sp, fontFamily = inter)
    }
}

/**
 * Renders the screen with a newly built CalendarState and only the light sand colours provided.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun TagsScreen_Empty_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        val state = remember { CalendarState() }
        TagsScreen(state)
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun TagsScreen_WithTags_Preview() {
    val theme = ThemeColourTransformer.Theme.LIGHT
    // fromHex returns a nullable value, hence the !! on these fixed literals. addTag's result is
    // kept for Birthday and Social so their defaults can be changed below.
    val state = CalendarState().apply {
        addTag("Work", Colour.fromHex("#9C6B2E")!!, theme)
        val birthday = addTag("Birthday", Colour.fromHex("#2D6A4F")!!, theme)
        addTag("Personal", Colour.fromHex("#2356A8")!!, theme)
        val social = addTag("Social", Colour.fromHex("#8B2D6A")!!, theme)

        // Add some defaults
        upsertTag(birthday.copy(defaults = TagDefaults(
            isAllDay = true,
            defaultDslRule = "25Dec"
        )))
        // copy keeps Social's id and other fields and swaps only defaults, so upsertTag gets a tag
        // with an existing id. Social's row should show just "All Day".
        upsertTag(social.copy(defaults = TagDefaults(
            isAllDay = true
        )))
    }
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        TagsScreen(state)
    }
}
