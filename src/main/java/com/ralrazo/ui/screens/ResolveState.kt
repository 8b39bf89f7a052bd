package com.ralrazo.ui.screens

/**
 * The state of one resolution as the result sheet sees it: nothing yet, in progress, the resolved
 * keys and rows with their count, or an error message.
 */
sealed interface ResolveState {
    data object Idle : ResolveState

    data object Loading : ResolveState

    /**
     * Nothing here ties itemCount to items.size; whoever builds a Success sets both.
     */
    data class Success(
        val keys: List<String>,
        val items: List<Map<String, String>>,
        val itemCount: Int,
    ) : ResolveState

    data class Error(val message: String) : ResolveState
}
