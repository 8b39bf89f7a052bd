@file:JvmName("LocationSearchKt")

package com.ralrazo.ui.screens

/** Search states that still give the list something to show. */
val listedStates = setOf(SearchState.LOADING, SearchState.EMPTY, SearchState.ERROR)
