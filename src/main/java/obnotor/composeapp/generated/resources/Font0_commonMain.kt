/*
 * Declares each font as a lazily built FontResource that points at one .ttf file under the shared
 * MD prefix. It also provides a collector that registers every font by name into a map the caller
 * supplies. Reading a property in the collector builds that font's descriptor, so one call builds
 * all nine. Each map key equals the part of the font's id that follows "font:".
 */
package obnotor.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This must match the prefix that Res.readBytes and Res.getUri add, so that paths built here and
 * paths built there point into the same folder.
 */
private const val MD: String = "composeResources/obnotor.composeapp.generated.resources/"

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("atkinson_hyperlegible_bold", Res.font.atkinson_hyperlegible_bold)
  map.put("atkinson_hyperlegible_mono", Res.font.atkinson_hyperlegible_mono)
  map.put("atkinson_hyperlegible_regular", Res.font.atkinson_hyperlegible_regular)
  map.put("crimson_text_bold", Res.font.crimson_text_bold)
  map.put("crimson_text_regular", Res.font.crimson_text_regular)
  map.put("crimson_text_semibold", Res.font.crimson_text_semibold)
  map.put("inter_bold", Res.font.inter_bold)
  map.put("inter_regular", Res.font.inter_regular)
  map.put("literata_semibold", Res.font.literata_semibold)
}

/**
 * The hash annotation sits on the lazy delegate, not on the getter. The delegate builds the
 * descriptor once on first read and returns the cached instance afterwards.
 */
@delegate:ResourceContentHash(hash = -1239429725)
internal val Res.font.atkinson_hyperlegible_bold: FontResource by lazy {
      // For example, the path becomes
      // "composeResources/obnotor.composeapp.generated.resources/font/atkinson_hyperlegible_bold.ttf".
      // The empty qualifier set leaves this file as the font's only variant.
      FontResource("font:atkinson_hyperlegible_bold", setOf(
        ResourceItem(setOf(), "${MD}font/atkinson_hyperlegible_bold.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = 348248789)
internal val Res.font.atkinson_hyperlegible_mono: FontResource by lazy {
      FontResource("font:atkinson_hyperlegible_mono", setOf(
        ResourceItem(setOf(), "${MD}font/atkinson_hyperlegible_mono.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = 1354089377)
internal val Res.font.atkinson_hyperlegible_regular: FontResource by lazy {
      FontResource("font:atkinson_hyperlegible_regular", setOf(
        ResourceItem(setOf(), "${MD}font/atkinson_hyperlegible_regular.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = -894122784)
internal val Res.font.crimson_text_bold: FontResource by lazy {
      FontResource("font:crimson_text_bold", setOf(
        ResourceItem(setOf(), "${MD}font/crimson_text_bold.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = 1596232239)
internal val Res.font.crimson_text_regular: FontResource by lazy {
      FontResource("font:crimson_text_regular", setOf(
        ResourceItem(setOf(), "${MD}font/crimson_text_regular.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = 229292466)
internal val Res.font.crimson_text_semibold: FontResource by lazy {
      FontResource("font:crimson_text_semibold", setOf(
        ResourceItem(setOf(), "${MD}font/crimson_text_semibold.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = -569719164)
internal val Res.font.inter_bold: FontResource by lazy {
      FontResource("font:inter_bold", setOf(
        ResourceItem(setOf(), "${MD}font/inter_bold.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = 1865999288)
internal val Res.font.inter_regular: FontResource by lazy {
      FontResource("font:inter_regular", setOf(
        ResourceItem(setOf(), "${MD}font/inter_regular.ttf", -1, -1),
      ))
    }

/**
 * This follows the same pattern as the fonts above, and its key in the collector is
 * "literata_semibold".
 */
@delegate:ResourceContentHash(hash = -1571317035)
internal val Res.font.literata_semibold: FontResource by lazy {
      FontResource("font:literata_semibold", setOf(
        ResourceItem(setOf(), "${MD}font/literata_semibold.ttf", -1, -1),
      ))
    }
