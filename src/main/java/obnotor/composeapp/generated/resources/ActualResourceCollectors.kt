/*
 * Builds one name-keyed map per resource kind on first access and then reuses it. Each map starts
 * as a fresh mutable map and is filled by collector functions that call put for every resource of
 * that kind; kinds with no collector stay empty.
 */
package obnotor.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@get:OptIn(InternalResourceApi::class)
val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    // A collector that adds a key already in the map replaces the earlier entry, so each name
    // keeps only its last resource.
    mutableMapOf<String, DrawableResource>().also { map ->
        _collectCommonMainDrawable0Resources(map)
    }
}

@get:OptIn(InternalResourceApi::class)
val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().also { map ->
        _collectCommonMainString0Resources(map)
    }
}

/**
 * No collector fills this map or the plural map below, so both are always empty.
 */
@get:OptIn(InternalResourceApi::class)
val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>().also { map ->
    }
}

@get:OptIn(InternalResourceApi::class)
val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().also { map ->
    }
}

@get:OptIn(InternalResourceApi::class)
val Res.allFontResources: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().also { map ->
        _collectCommonMainFont0Resources(map)
    }
}
