/*
 * Registers a group of string resources and defines each one as a lazily built StringResource that
 * reads one byte range of a shared strings file. _collectCommonMainString0Resources fills a
 * caller's map from key to resource, and reading each property there builds it. The properties can
 * also be read on their own. Every offset and length must match the file's layout, or a lookup
 * reads part of a neighbouring line.
 */
@file:OptIn(InternalResourceApi::class)

package obnotor.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Every string lives in one file, "values/strings.commonMain.cvr", one line per string in the form
 * "string|key|value in Base64". Each ResourceItem names the byte offset and length of its line, so
 * only that line is read.
 */
private const val MD: String = "composeResources/obnotor.composeapp.generated.resources/"

private const val STRINGS: String = "${MD}values/strings.commonMain.cvr"

@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // Each map key equals the second argument of its StringResource, so a lookup by key gives the
  // resource with that same key. Putting a key that is already present replaces the earlier entry.
  map.put("date_arm_mine", Res.string.date_arm_mine)
  map.put("date_arm_theirs", Res.string.date_arm_theirs)
  map.put("date_choice_mine", Res.string.date_choice_mine)
  map.put("date_choice_theirs", Res.string.date_choice_theirs)
  map.put("delete", Res.string.delete)
  map.put("edit", Res.string.edit)
  map.put("dialog_cancel", Res.string.dialog_cancel)
  map.put("dialog_select", Res.string.dialog_select)
  map.put("paired_other_label", Res.string.paired_other_label)
}

/**
 * One ResourceItem with an empty qualifier set, so this is the resource's only variant. It reads
 * 33 bytes from offset 0. Each later offset is the previous offset plus its length plus one line
 * break, for example 0 + 33 + 1 = 34 and 34 + 39 + 1 = 74.
 */
public val Res.string.date_arm_mine: StringResource by lazy {
      StringResource("string:date_arm_mine", "date_arm_mine", setOf(
        ResourceItem(setOf(), STRINGS, 0, 33),
      ))
    }

public val Res.string.date_arm_theirs: StringResource by lazy {
      StringResource("string:date_arm_theirs", "date_arm_theirs", setOf(
        ResourceItem(setOf(), STRINGS, 34, 39),
      ))
    }

public val Res.string.date_choice_mine: StringResource by lazy {
      StringResource("string:date_choice_mine", "date_choice_mine", setOf(
        ResourceItem(setOf(), STRINGS, 74, 40),
      ))
    }

public val Res.string.date_choice_theirs: StringResource by lazy {
      StringResource("string:date_choice_theirs", "date_choice_theirs", setOf(
        ResourceItem(setOf(), STRINGS, 115, 46),
      ))
    }

public val Res.string.delete: StringResource by lazy {
      StringResource("string:delete", "delete", setOf(
        ResourceItem(setOf(), STRINGS, 162, 22),
      ))
    }

public val Res.string.edit: StringResource by lazy {
      StringResource("string:edit", "edit", setOf(
        ResourceItem(setOf(), STRINGS, 185, 20),
      ))
    }

public val Res.string.dialog_cancel: StringResource by lazy {
      StringResource("string:dialog_cancel", "dialog_cancel", setOf(
        ResourceItem(setOf(), STRINGS, 206, 29),
      ))
    }

public val Res.string.dialog_select: StringResource by lazy {
      StringResource("string:dialog_select", "dialog_select", setOf(
        ResourceItem(setOf(), STRINGS, 236, 29),
      ))
    }

/**
 * The last range listed: 236 + 29 + 1 = 266, and it ends at byte 266 + 46 = 312.
 */
public val Res.string.paired_other_label: StringResource by lazy {
      StringResource("string:paired_other_label", "paired_other_label", setOf(
        ResourceItem(setOf(), STRINGS, 266, 46),
      ))
    }
