package com.telrerix.eventsential.model

/**
 * A help category and its articles, already sorted by their display order.
 */
class AppTipCategory(
    val id: String,
    val name: String,
    val description: String,
    val displayOrder: Int,
    val articles: List<AppTip>
)
