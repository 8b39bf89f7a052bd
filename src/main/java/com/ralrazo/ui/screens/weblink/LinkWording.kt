package com.ralrazo.ui.screens.weblink

/**
 * The handful of strings that differ between the web tab and a desktop window.
 */
data class LinkWording(
    /** The name of this device, as a label. */
    val thisDevice: String,

    /** The same thing, in the middle of a sentence. */
    val thisDeviceInText: String,

    /** This place, as named in a sentence. */
    val thisPlace: String,

    /** What the screen is for. */
    val linkLede: String,
) {
    /**
     * One preset per host. In each, thisDevice and thisDeviceInText name the same device and
     * differ only in capitalisation.
     */
    companion object {
        /**
         * This is the only preset whose thisPlace names a page rather than the app.
         */
        val Browser = LinkWording(
            thisDevice = "This Browser",
            thisDeviceInText = "this browser",
            thisPlace = "this page",
            linkLede =
                "Calendite on the web reads the calendar that lives on your phone. " +
                    "Link the two once and this browser stays in step.",
        )

        /**
         * Mac and Windows share one thisPlace, so any sentence built from it reads the same on
         * both desktops.
         */
        val Mac = LinkWording(
            thisDevice = "This Mac",
            thisDeviceInText = "this Mac",
            thisPlace = "Calendite",
            linkLede =
                "Calendite for Mac reads the calendar that lives on your phone. " +
                    "Link the two once and this Mac stays in step.",
        )

        val Windows = LinkWording(
            thisDevice = "This PC",
            thisDeviceInText = "this PC",
            thisPlace = "Calendite",
            linkLede =
                "Calendite for Windows reads the calendar that lives on your phone. " +
                    "Link the two once and this PC stays in step.",
        )
    }
}
