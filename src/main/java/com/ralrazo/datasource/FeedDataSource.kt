package com.ralrazo.datasource

fun toFetchableIcsUrl(url: String): String {
    return url.trim().replaceFirst(Regex("^webcal://", RegexOption.IGNORE_CASE), "https://")
}
