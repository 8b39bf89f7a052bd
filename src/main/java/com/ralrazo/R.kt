package com.ralrazo

/**
 * Classpath paths of the images that screens load by path with
 * `androidx.compose.ui.res.painterResource`; each names a file that [obnotor.composeapp.generated.resources.Res]
 * serves.
 */
object R {
    object drawable {
        /** Alerts switched off: the bell image. */
        const val ic_notifications_off: String =
            "composeResources/obnotor.composeapp.generated.resources/drawable/bell.xml"
    }
}
