package com.ralrazo.data

/**
 * Which storage implementation the app uses.
 *
 * - [FilePerEventJson] — JSON files per event.
 * - [Database] — a database-backed store.
 */
enum class StorageBackend { FilePerEventJson, Database }
