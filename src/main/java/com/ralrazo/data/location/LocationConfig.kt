package com.ralrazo.data.location

/**
 * Tunable settings for the place picker and the base map.
 *
 * Neither service needs an app key.
 */
object LocationConfig {
    /** The Photon geocoder used for address search. */
    const val PHOTON_BASE_URL = "https://photon.komoot.io"

    /** Default base map styles for the light and dark themes. */
    const val MAP_STYLE_DEFAULT_LIGHT_URL = "https://tiles.openfreemap.org/styles/liberty"
    /**
     * Both defaults are full style URLs. The bundled styles below are asset paths instead.
     */
    const val MAP_STYLE_DEFAULT_DARK_URL = "https://tiles.openfreemap.org/styles/positron"

    /** Map styles bundled with the app. */
    const val MAP_STYLE_LIGHT_ASSET = "map/style_light.json"
    const val MAP_STYLE_DARK_ASSET = "map/style_dark.json"

    /** How long to wait after typing stops, before asking the network. */
    const val SEARCH_DEBOUNCE_MS = 600L
    /** How long to wait for suggestions before giving up. */
    const val SEARCH_TIMEOUT_MS = 30_000L

    /** Shortest query worth searching for. */
    const val MIN_QUERY_LENGTH = 2

    /** At most this many suggestions. */
    const val MAX_RESULTS = 5

    /** Preference key for the home region picks. */
    const val HOME_REGION_PREF_KEY = "location_home_region_picks"

    /** Preference key for the area the user chose. */
    const val CHOSEN_AREA_PREF_KEY = "location_chosen_area"

    /** Preference key for the named home place. */
    const val NAMED_HOME_PREF_KEY = "location_named_home"

    /** Preference key for the saved places. */
    const val SAVED_PLACES_PREF_KEY = "location_saved_places"

    /** Preference key for places the user declined to save. */
    const val DECLINED_SAVE_PREF_KEY = "location_save_declined"

    /** Preference key for the time-zone places. */
    const val ZONE_PLACES_PREF_KEY = "time_zone_places"

    /** How many stored places are read when collecting known places. */
    const val KNOWN_PLACES_SAMPLE = 200

    /** How many stored places are read when working out the home region. */
    const val HOME_REGION_SAMPLE_SIZE = 20

    /** User agent identifying the app to the services it calls. */
    const val USER_AGENT = "Calendite/1.0 (Android)"

    /** The language tags photon actually speaks; anything else falls back to its default data. */
    private val PHOTON_LANGUAGES = setOf("en", "de", "fr")

    /** The value to send as photon's `lang` parameter for a given system [languageTag]; `default` when photon lacks the language. */
    fun photonLanguage(languageTag: String): String =
        languageTag.substringBefore('-').lowercase().takeIf { it in PHOTON_LANGUAGES } ?: PHOTON_DEFAULT_LANGUAGE

    /**
     * Used when the primary subtag is not in PHOTON_LANGUAGES. "de-AT" and "DE" give "de", "pt-BR"
     * gives "default". "en_US" also gives "default", because only '-' splits the tag.
     */
    private const val PHOTON_DEFAULT_LANGUAGE = "default"
}
