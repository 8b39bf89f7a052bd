package com.ralrazo

/**
 * Whether a child is a variant or an inner event, either as listed or while being edited.
 */
enum class ChildRelation { VARIANT, INNER_EVENT, EDIT_INNER_EVENT, EDIT_VARIANT }
