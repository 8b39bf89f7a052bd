package com.ralrazo.ui.screens

/**
 * Whether the search box is looking for an address or for a bare town.
 */
enum class SearchMode { ADDRESS, TOWN }
