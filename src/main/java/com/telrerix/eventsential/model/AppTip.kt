package com.telrerix.eventsential.model

/**
 * One help article from GET /Help/Articles.
 */
class AppTip(
    val id: String,
    val number: Int,
    val name: String,
    val publicUrl: String,
    val displayOrder: Int
)
