package com.telrerix.eventsential.export

import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Extensions.appendLinebreak
import com.telrerix.eventsential.util.Tools
import java.text.DateFormat
import java.util.Date

// Text building shared by the exporters. Entries are separated by a blank line, each starts with
// its name (bold in HTML), and blank fields add no line.

/** Separates a new entry from text already in the builder by a blank line. */
internal fun StringBuilder.startEntry(format: TextFormat): StringBuilder {
    if (isNotEmpty()) {
        appendLinebreak(format).appendLinebreak(format)
    }
    return this
}

internal fun StringBuilder.appendTitle(title: String?, format: TextFormat): StringBuilder {
    return if (format == TextFormat.HTML) append("<b>").append(title ?: "").append("</b>") else append(title ?: "")
}

/** A line of plain text; HTML keeps its line breaks as <br/>. */
internal fun StringBuilder.appendField(text: String?, format: TextFormat): StringBuilder {
    if (text.isNullOrBlank()) {
        return this
    }
    appendLinebreak(format)
    return append(if (format == TextFormat.HTML) text.trim().replace("\n", "<br/>") else text.trim())
}

/** A line of HTML content, kept as markup in HTML and stripped of it in plain text. */
internal fun StringBuilder.appendHtmlField(html: String?, format: TextFormat): StringBuilder {
    if (html.isNullOrBlank()) {
        return this
    }
    appendLinebreak(format)
    return append(if (format == TextFormat.HTML) html.trim() else Tools.fromHtml(html).toString().trim())
}

/**
 * The start's date and time, then the end's time: "Friday, 3 May 2024 9:00 AM -- 10:00 AM" in
 * plain text, an en dash in HTML. Nothing without a start.
 */
internal fun StringBuilder.appendTimes(start: Date?, end: Date?, dates: DateFormat, times: DateFormat, format: TextFormat): StringBuilder {
    if (start == null) {
        return this
    }
    appendLinebreak(format)
    append(dates.format(start)).append(" ").append(times.format(start))
    if (end != null) {
        append(if (format == TextFormat.HTML) " &ndash; " else " -- ").append(times.format(end))
    }
    return this
}
