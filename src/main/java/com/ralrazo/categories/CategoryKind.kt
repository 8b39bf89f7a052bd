package com.ralrazo.categories

/** What a [CategoryRef] points at. */
enum class CategoryKind { TAG, EVENT, CATALOGUE }
