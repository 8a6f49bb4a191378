package com.telrerix.eventsential.model

/**
 * The format of shared text: HTML markup or plain text.
 */
enum class TextFormat {
    HTML,
    PLAINTEXT
}
