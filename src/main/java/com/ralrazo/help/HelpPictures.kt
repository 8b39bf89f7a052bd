package com.ralrazo.help

object HelpPictures {
    const val FOLDER = "files/help/pictures"

    /**
     * Pass the name without an extension: "intro" becomes "files/help/pictures/intro.png".
     */
    fun path(name: String): String = "$FOLDER/$name.png"
}
