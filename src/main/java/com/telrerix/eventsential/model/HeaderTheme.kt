package com.telrerix.eventsential.model

/**
 * The decoration of an event screen's header.
 */
enum class HeaderTheme {
    CLASSIC,
    RIBBONS,
    GEOMETRIC,
    SCALLOPED
}
