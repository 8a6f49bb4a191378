package com.telrerix.eventsential.export

import android.content.Context
import android.content.Intent

import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat

class CustomListItemExporter(val context: Context) {

    /**
     * Appends one list item to the given builder, or a new one, and returns it: name, date and
     * times, email, phone and website. With no formats given it uses the full date and short time
     * of the default locale.
     */
    fun export(
        item: CustomListItem,
        textFormat: TextFormat,
        stringBuilder: StringBuilder?,
        dateFormat: DateFormat?,
        timeFormat: DateFormat?
    ): StringBuilder {
        return (stringBuilder ?: StringBuilder()).startEntry(textFormat)
            .appendTitle(item.name, textFormat)
            .appendTimes(
                item.startTime, item.endTime,
                dateFormat ?: DateFormat.getDateInstance(DateFormat.FULL),
                timeFormat ?: DateFormat.getTimeInstance(DateFormat.SHORT),
                textFormat
            )
            .appendField(item.email, textFormat)
            .appendField(item.phone, textFormat)
            .appendField(item.websiteUrl, textFormat)
    }

    /**
     * Opens a calendar app's event editor, prefilled with the item's name and times (epoch
     * milliseconds).
     */
    fun exportCalendarEvent(item: CustomListItem): Intent {
        val calendarIntent = Intent()
        calendarIntent.action = Intent.ACTION_EDIT
        calendarIntent.type = "vnd.android.cursor.item/event"
        val title = item.name
        if (!title.isNullOrBlank()) {
            calendarIntent.putExtra("title", Tools.fromHtml(title).toString())
        }
        item.startTime?.let { calendarIntent.putExtra("beginTime", it.time) }
        item.endTime?.let { calendarIntent.putExtra("endTime", it.time) }
        return calendarIntent
    }
}
