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
  map.put("date_arm_mine", Res.string.date_arm_mine)
  map.put("date_arm_theirs", Res.string.date_arm_theirs)
  map.put("date_choice_mine", Res.string.date_choice_mine)
  map.put("date_choice_theirs", Res.string.date_choice_theirs)
  map.put("delete", Res.string.delete)
  map.put("edit", Res.string.edit)
}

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
