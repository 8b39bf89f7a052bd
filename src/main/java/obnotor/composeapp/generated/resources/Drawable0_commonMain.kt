/*
 * Declares one drawable handle per image file in the shared drawable folder, and a function that
 * gathers all of them into a map keyed by bare file name. Each handle has an id of the form
 * "drawable:<name>" and a single variant. That variant's path is the MD prefix, then "drawable/",
 * then the file name, and it has no qualifiers, so the same file serves every configuration. A
 * handle is built only when its property is first read, and later reads return that same object.
 * The collecting function reads every property, so calling it builds all fifty-eight handles, and
 * the file-wide opt-in lets these declarations use the internal resource API.
 */
@file:OptIn(InternalResourceApi::class)

package obnotor.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Every path below is this prefix, then "drawable/", then the file name, so alarm resolves to
 * "composeResources/obnotor.composeapp.generated.resources/drawable/alarm.xml". If the package
 * segment stops matching the folder the files are packaged under, every path stops pointing at its
 * file.
 */
private const val MD: String = "composeResources/" + "obnotor.composeapp.generated.resources" + "/"

/**
 * The constructor gets a set holding one ResourceItem whose qualifier set is empty, so the library
 * has no alternative variants to choose between. The two -1 arguments are the offset and size,
 * which leave the item to be read as the whole file rather than a byte slice. The lazy delegate
 * runs this block on the first read of Res.drawable.alarm and returns the same object on every
 * later read, so reads can be compared by identity.
 */
@ResourceContentHash(709278584)
public val Res.drawable.alarm: DrawableResource by lazy { DrawableResource("drawable:alarm", setOf(
      ResourceItem(setOf(), "${MD}drawable/alarm.xml", -1, -1),
    )) }

/**
 * The name alert_circle is repeated in four places: the property, the id suffix, the file name in
 * the path and the key in the collecting function. Nothing derives one from another, so renaming
 * the file means editing all four by hand. The annotation's number is a constant written in the
 * source, and nothing in this file reads it or checks it against the file on disk.
 */
@ResourceContentHash(-313906056)
public val Res.drawable.alert_circle: DrawableResource by lazy { DrawableResource("drawable:alert_circle",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/alert_circle.xml", -1, -1),
    )) }

@ResourceContentHash(597650233)
public val Res.drawable.alert_triangle: DrawableResource by lazy { DrawableResource("drawable:alert_triangle",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/alert_triangle.xml", -1, -1),
    )) }

@ResourceContentHash(-2142585577)
public val Res.drawable.arrow_left: DrawableResource by lazy { DrawableResource("drawable:arrow_left",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/arrow_left.xml", -1, -1),
    )) }

@ResourceContentHash(-456985373)
public val Res.drawable.arrow_left_right: DrawableResource by lazy { DrawableResource("drawable:arrow_left_right",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/arrow_left_right.xml", -1, -1),
    )) }

@ResourceContentHash(-1242611837)
public val Res.drawable.bell: DrawableResource by lazy { DrawableResource("drawable:bell",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/bell.xml", -1, -1),
    )) }

@ResourceContentHash(-1891520243)
public val Res.drawable.briefcase: DrawableResource by lazy { DrawableResource("drawable:briefcase",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/briefcase.xml", -1, -1),
    )) }

/**
 * Unlike most entries here, this path ends in .png rather than .xml. The path string is used as
 * written, so the extension must match the file that is actually packaged.
 */
@ResourceContentHash(-784733934)
public val Res.drawable.browser_chrome: DrawableResource by lazy { DrawableResource("drawable:browser_chrome",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/browser_chrome.png", -1, -1),
    )) }

/**
 * This is the same raster case as browser_chrome. These two are the only .png paths in the file,
 * and every other entry points at an .xml file.
 */
@ResourceContentHash(1518071893)
public val Res.drawable.browser_firefox: DrawableResource by lazy { DrawableResource("drawable:browser_firefox",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/browser_firefox.png", -1, -1),
    )) }

@ResourceContentHash(-1963577833)
public val Res.drawable.cake: DrawableResource by lazy { DrawableResource("drawable:cake", setOf(
      ResourceItem(setOf(), "${MD}drawable/cake.xml", -1, -1),
    )) }

@ResourceContentHash(-832709136)
public val Res.drawable.calendar: DrawableResource by lazy { DrawableResource("drawable:calendar",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendar.xml", -1, -1),
    )) }

/**
 * calendar_1 is its own file with its own id and path, separate from calendar. The trailing digit
 * is part of the name and not a qualifier, since the qualifier set stays empty.
 */
@ResourceContentHash(2099169779)
public val Res.drawable.calendar_1: DrawableResource by lazy { DrawableResource("drawable:calendar_1",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendar_1.xml", -1, -1),
    )) }

@ResourceContentHash(-933264200)
public val Res.drawable.calendar_check: DrawableResource by lazy { DrawableResource("drawable:calendar_check",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendar_check.xml", -1, -1),
    )) }

@ResourceContentHash(887463874)
public val Res.drawable.calendar_clock: DrawableResource by lazy { DrawableResource("drawable:calendar_clock",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendar_clock.xml", -1, -1),
    )) }

@ResourceContentHash(-1714446546)
public val Res.drawable.calendar_days: DrawableResource by lazy { DrawableResource("drawable:calendar_days",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendar_days.xml", -1, -1),
    )) }

@ResourceContentHash(2123016106)
public val Res.drawable.calendar_plus: DrawableResource by lazy { DrawableResource("drawable:calendar_plus",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendar_plus.xml", -1, -1),
    )) }

@ResourceContentHash(-1993222252)
public val Res.drawable.calendar_range: DrawableResource by lazy { DrawableResource("drawable:calendar_range",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendar_range.xml", -1, -1),
    )) }

@ResourceContentHash(-644956745)
public val Res.drawable.calendar_sync: DrawableResource by lazy { DrawableResource("drawable:calendar_sync",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendar_sync.xml", -1, -1),
    )) }

/**
 * Names such as dark, light, gold and on_dark are plain file names here. With an empty qualifier
 * set, the library does not switch between these files by theme, so calling code must pick the
 * right property itself.
 */
@ResourceContentHash(-777995759)
public val Res.drawable.calendite_badge_dark: DrawableResource by lazy { DrawableResource("drawable:calendite_badge_dark",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendite_badge_dark.xml", -1, -1),
    )) }

@ResourceContentHash(-902977030)
public val Res.drawable.calendite_badge_gold: DrawableResource by lazy { DrawableResource("drawable:calendite_badge_gold",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendite_badge_gold.xml", -1, -1),
    )) }

@ResourceContentHash(808149861)
public val Res.drawable.calendite_coin_mono: DrawableResource by lazy { DrawableResource("drawable:calendite_coin_mono",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendite_coin_mono.xml", -1, -1),
    )) }

@ResourceContentHash(-1822130548)
public val Res.drawable.calendite_dark: DrawableResource by lazy { DrawableResource("drawable:calendite_dark",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendite_dark.xml", -1, -1),
    )) }

@ResourceContentHash(-1218465501)
public val Res.drawable.calendite_light: DrawableResource by lazy { DrawableResource("drawable:calendite_light",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendite_light.xml", -1, -1),
    )) }

@ResourceContentHash(942492692)
public val Res.drawable.calendite_lock: DrawableResource by lazy { DrawableResource("drawable:calendite_lock",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendite_lock.xml", -1, -1),
    )) }

@ResourceContentHash(1724544956)
public val Res.drawable.calendite_lock_on_dark: DrawableResource by lazy { DrawableResource("drawable:calendite_lock_on_dark",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendite_lock_on_dark.xml", -1, -1),
    )) }

@ResourceContentHash(-1785426594)
public val Res.drawable.calendite_logo: DrawableResource by lazy { DrawableResource("drawable:calendite_logo",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendite_logo.xml", -1, -1),
    )) }

@ResourceContentHash(127400478)
public val Res.drawable.calendite_wordmark: DrawableResource by lazy { DrawableResource("drawable:calendite_wordmark",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/calendite_wordmark.xml", -1, -1),
    )) }

/**
 * Each lazy block builds only its own DrawableResource. First reading check therefore does not
 * build any neighbouring property, and a failure while building one leaves the others untouched.
 */
@ResourceContentHash(850155542)
public val Res.drawable.check: DrawableResource by lazy { DrawableResource("drawable:check", setOf(
      ResourceItem(setOf(), "${MD}drawable/check.xml", -1, -1),
    )) }

@ResourceContentHash(-2002480043)
public val Res.drawable.chevron_down: DrawableResource by lazy { DrawableResource("drawable:chevron_down",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/chevron_down.xml", -1, -1),
    )) }

@ResourceContentHash(-165954519)
public val Res.drawable.chevron_right: DrawableResource by lazy { DrawableResource("drawable:chevron_right",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/chevron_right.xml", -1, -1),
    )) }

@ResourceContentHash(-1097700385)
public val Res.drawable.clock: DrawableResource by lazy { DrawableResource("drawable:clock", setOf(
      ResourceItem(setOf(), "${MD}drawable/clock.xml", -1, -1),
    )) }

@ResourceContentHash(-1656954335)
public val Res.drawable.copy: DrawableResource by lazy { DrawableResource("drawable:copy", setOf(
      ResourceItem(setOf(), "${MD}drawable/copy.xml", -1, -1),
    )) }

@ResourceContentHash(-18957699)
public val Res.drawable.device_mobile: DrawableResource by lazy { DrawableResource("drawable:device_mobile",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/device_mobile.xml", -1, -1),
    )) }

@ResourceContentHash(1144805180)
public val Res.drawable.hash: DrawableResource by lazy { DrawableResource("drawable:hash", setOf(
      ResourceItem(setOf(), "${MD}drawable/hash.xml", -1, -1),
    )) }

@ResourceContentHash(128031279)
public val Res.drawable.help_circle: DrawableResource by lazy { DrawableResource("drawable:help_circle",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/help_circle.xml", -1, -1),
    )) }

@ResourceContentHash(-618382159)
public val Res.drawable.help_question: DrawableResource by lazy { DrawableResource("drawable:help_question",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/help_question.xml", -1, -1),
    )) }

@ResourceContentHash(1883713240)
public val Res.drawable.infinity: DrawableResource by lazy { DrawableResource("drawable:infinity",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/infinity.xml", -1, -1),
    )) }

@ResourceContentHash(1170280675)
public val Res.drawable.link_2: DrawableResource by lazy { DrawableResource("drawable:link_2", setOf(
      ResourceItem(setOf(), "${MD}drawable/link_2.xml", -1, -1),
    )) }

@ResourceContentHash(1006456768)
public val Res.drawable.list_checks: DrawableResource by lazy { DrawableResource("drawable:list_checks",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/list_checks.xml", -1, -1),
    )) }

@ResourceContentHash(790649111)
public val Res.drawable.logo_google: DrawableResource by lazy { DrawableResource("drawable:logo_google",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_google.xml", -1, -1),
    )) }

@ResourceContentHash(-2012547568)
public val Res.drawable.logo_microsoft: DrawableResource by lazy { DrawableResource("drawable:logo_microsoft",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_microsoft.xml", -1, -1),
    )) }

@ResourceContentHash(1001332728)
public val Res.drawable.mail_plus: DrawableResource by lazy { DrawableResource("drawable:mail_plus",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/mail_plus.xml", -1, -1),
    )) }

@ResourceContentHash(-2081192545)
public val Res.drawable.map_pin: DrawableResource by lazy { DrawableResource("drawable:map_pin", setOf(
      ResourceItem(setOf(), "${MD}drawable/map_pin.xml", -1, -1),
    )) }

/**
 * map_pin_filled and map_pin are two independent resources backed by different files, not two
 * states of one resource. Switching the look means reading the other property.
 */
@ResourceContentHash(1721387364)
public val Res.drawable.map_pin_filled: DrawableResource by lazy { DrawableResource("drawable:map_pin_filled",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/map_pin_filled.xml", -1, -1),
    )) }

@ResourceContentHash(-519389179)
public val Res.drawable.message_2: DrawableResource by lazy { DrawableResource("drawable:message_2", setOf(
      ResourceItem(setOf(), "${MD}drawable/message_2.xml", -1, -1),
    )) }

@ResourceContentHash(-1709386104)
public val Res.drawable.minus: DrawableResource by lazy { DrawableResource("drawable:minus", setOf(
      ResourceItem(setOf(), "${MD}drawable/minus.xml", -1, -1),
    )) }

@ResourceContentHash(-241671154)
public val Res.drawable.moon: DrawableResource by lazy { DrawableResource("drawable:moon", setOf(
      ResourceItem(setOf(), "${MD}drawable/moon.xml", -1, -1),
    )) }

@ResourceContentHash(684762088)
public val Res.drawable.nested_squares: DrawableResource by lazy { DrawableResource("drawable:nested_squares",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/nested_squares.xml", -1, -1),
    )) }

@ResourceContentHash(1401095222)
public val Res.drawable.notebook_pen: DrawableResource by lazy { DrawableResource("drawable:notebook_pen",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/notebook_pen.xml", -1, -1),
    )) }

@ResourceContentHash(-502669470)
public val Res.drawable.paperclip: DrawableResource by lazy { DrawableResource("drawable:paperclip", setOf(
      ResourceItem(setOf(), "${MD}drawable/paperclip.xml", -1, -1),
    )) }

@ResourceContentHash(1857848045)
public val Res.drawable.phone: DrawableResource by lazy { DrawableResource("drawable:phone", setOf(
      ResourceItem(setOf(), "${MD}drawable/phone.xml", -1, -1),
    )) }

@ResourceContentHash(169539334)
public val Res.drawable.plus: DrawableResource by lazy { DrawableResource("drawable:plus", setOf(
      ResourceItem(setOf(), "${MD}drawable/plus.xml", -1, -1),
    )) }

@ResourceContentHash(-841015876)
public val Res.drawable.repeat: DrawableResource by lazy { DrawableResource("drawable:repeat", setOf(
      ResourceItem(setOf(), "${MD}drawable/repeat.xml", -1, -1),
    )) }

@ResourceContentHash(323396342)
public val Res.drawable.tag: DrawableResource by lazy { DrawableResource("drawable:tag", setOf(
      ResourceItem(setOf(), "${MD}drawable/tag.xml", -1, -1),
    )) }

/**
 * This follows the same pairing as map_pin_filled: tag_filled has its own file, its own id and its
 * own lazily built object, apart from tag.
 */
@ResourceContentHash(308308922)
public val Res.drawable.tag_filled: DrawableResource by lazy { DrawableResource("drawable:tag_filled", setOf(
      ResourceItem(setOf(), "${MD}drawable/tag_filled.xml", -1, -1),
    )) }

@ResourceContentHash(-1473359426)
public val Res.drawable.users: DrawableResource by lazy { DrawableResource("drawable:users", setOf(
      ResourceItem(setOf(), "${MD}drawable/users.xml", -1, -1),
    )) }

@ResourceContentHash(-1983269812)
public val Res.drawable.wifi: DrawableResource by lazy { DrawableResource("drawable:wifi", setOf(
      ResourceItem(setOf(), "${MD}drawable/wifi.xml", -1, -1),
    )) }

/**
 * The one-letter name x is used unchanged as the property, the id suffix, the file name and the
 * map key. A lookup under the key "x" therefore returns this same cached object.
 */
@ResourceContentHash(-333209746)
public val Res.drawable.x: DrawableResource by lazy { DrawableResource("drawable:x", setOf(
      ResourceItem(setOf(), "${MD}drawable/x.xml", -1, -1),
    )) }

/**
 * Because this annotation marks the function itself as internal API, any caller must opt in to
 * InternalResourceApi as well. The function fills the map it is given instead of returning a new
 * one, so more than one such function can write into the same map. It never clears the map, and
 * put replaces any entry already stored under the same key.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Reading Res.drawable.alarm here runs its lazy initializer, so once this function returns,
  // every property above has been built. Keys are bare names, with no "drawable:" prefix and no
  // extension: alarm is stored under "alarm", while its id is "drawable:alarm" and its file is
  // alarm.xml.
  map.put("alarm", Res.drawable.alarm)
  map.put("alert_circle", Res.drawable.alert_circle)
  map.put("alert_triangle", Res.drawable.alert_triangle)
  map.put("arrow_left", Res.drawable.arrow_left)
  map.put("arrow_left_right", Res.drawable.arrow_left_right)
  map.put("bell", Res.drawable.bell)
  map.put("briefcase", Res.drawable.briefcase)
  // The key carries no extension, so the two .png entries are looked up exactly like the .xml
  // ones. A caller cannot tell the file type from the key.
  map.put("browser_chrome", Res.drawable.browser_chrome)
  map.put("browser_firefox", Res.drawable.browser_firefox)
  map.put("cake", Res.drawable.cake)
  map.put("calendar", Res.drawable.calendar)
  map.put("calendar_1", Res.drawable.calendar_1)
  map.put("calendar_check", Res.drawable.calendar_check)
  map.put("calendar_clock", Res.drawable.calendar_clock)
  map.put("calendar_days", Res.drawable.calendar_days)
  map.put("calendar_plus", Res.drawable.calendar_plus)
  map.put("calendar_range", Res.drawable.calendar_range)
  map.put("calendar_sync", Res.drawable.calendar_sync)
  map.put("calendite_badge_dark", Res.drawable.calendite_badge_dark)
  map.put("calendite_badge_gold", Res.drawable.calendite_badge_gold)
  map.put("calendite_coin_mono", Res.drawable.calendite_coin_mono)
  map.put("calendite_dark", Res.drawable.calendite_dark)
  map.put("calendite_light", Res.drawable.calendite_light)
  map.put("calendite_lock", Res.drawable.calendite_lock)
  // Each of the fifty-eight names appears once in this list, so no call here overwrites another.
  // Starting from an empty map, the function leaves exactly fifty-eight entries. Starting from a
  // map that already holds one of these keys, that older value is replaced.
  map.put("calendite_lock_on_dark", Res.drawable.calendite_lock_on_dark)
  map.put("calendite_logo", Res.drawable.calendite_logo)
  map.put("calendite_wordmark", Res.drawable.calendite_wordmark)
  map.put("check", Res.drawable.check)
  map.put("chevron_down", Res.drawable.chevron_down)
  map.put("chevron_right", Res.drawable.chevron_right)
  map.put("clock", Res.drawable.clock)
  map.put("copy", Res.drawable.copy)
  map.put("device_mobile", Res.drawable.device_mobile)
  map.put("hash", Res.drawable.hash)
  map.put("help_circle", Res.drawable.help_circle)
  map.put("help_question", Res.drawable.help_question)
  map.put("infinity", Res.drawable.infinity)
  map.put("link_2", Res.drawable.link_2)
  map.put("list_checks", Res.drawable.list_checks)
  map.put("logo_google", Res.drawable.logo_google)
  map.put("logo_microsoft", Res.drawable.logo_microsoft)
  // The key is a plain string literal, so a misspelling would still compile. The entry would then
  // sit under the wrong name, lookups by the right name would miss it, and Res.drawable.mail_plus
  // would keep working when used directly.
  map.put("mail_plus", Res.drawable.mail_plus)
  map.put("map_pin", Res.drawable.map_pin)
  map.put("map_pin_filled", Res.drawable.map_pin_filled)
  map.put("message_2", Res.drawable.message_2)
  map.put("minus", Res.drawable.minus)
  map.put("moon", Res.drawable.moon)
  map.put("nested_squares", Res.drawable.nested_squares)
  map.put("notebook_pen", Res.drawable.notebook_pen)
  map.put("paperclip", Res.drawable.paperclip)
  map.put("phone", Res.drawable.phone)
  map.put("plus", Res.drawable.plus)
  map.put("repeat", Res.drawable.repeat)
  map.put("tag", Res.drawable.tag)
  map.put("tag_filled", Res.drawable.tag_filled)
  map.put("users", Res.drawable.users)
  map.put("wifi", Res.drawable.wifi)
  // The calls follow the same alphabetical order as the properties above. A property that is
  // declared above but not listed here can still be used directly, but it will be missing from any
  // lookup by name through this map.
  map.put("x", Res.drawable.x)
}
