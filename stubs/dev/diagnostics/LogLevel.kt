// Stands in for dev.diagnostics.LogLevel, the severity enum of the outside diagnostics library.
package dev.diagnostics

/** A record's severity, least severe first. */
enum class LogLevel {
    DEBUG,
    WARNING,
    ERROR,
}
