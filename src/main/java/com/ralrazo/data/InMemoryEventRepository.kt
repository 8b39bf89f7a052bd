package com.ralrazo.data

/**
 * Private to this file, so nothing outside it can read this value.
 */
private val Self = "self"
