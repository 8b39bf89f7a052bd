package com.ralrazo.ui.screens

/**
 * Where the search box is: nothing typed, waiting for results, nothing found,
 * or the search failed.
 */
enum class SearchState { IDLE, LOADING, EMPTY, ERROR }
