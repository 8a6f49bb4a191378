/*
 * Parses a JSON array of app tip categories, each holding an articles array, into AppTipCategory
 * objects with their AppTip lists. readJsonStream hands each array element to readCategory, which
 * reads the category fields and passes its articles array to readArticles. Keys match ignoring
 * case, and nulls and unknown keys are skipped. Both categories and articles are sorted ascending
 * by displayOrder before they are returned.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.model.AppTip
import com.telrerix.eventsential.model.AppTipCategory
import java.io.IOException
import timber.log.Timber

class AppTipsParser {
    @Throws(IOException::class)
    fun readJsonStream(reader: JsonReader): ArrayList<AppTipCategory> {
        val allCategories = ArrayList<AppTipCategory>()
        reader.beginArray()
        while (reader.hasNext()) {
            allCategories.add(readCategory(reader))
        }
        reader.endArray()
        // sortBy is stable, so categories with equal displayOrder keep their input order; display
        // orders 3, 999, 1 come out as 1, 3, 999.
        if (allCategories.size > 1) {
            allCategories.sortBy { it.displayOrder }
        }
        return allCategories
    }

    @Throws(IOException::class)
    private fun readCategory(reader: JsonReader): AppTipCategory {
        val articles = mutableListOf<AppTip>()
        reader.beginObject()
        var categoryId = ""
        var catName = ""
        var catDesc = ""
        // These defaults apply when a key is missing or null: empty strings, and 999 so that an
        // unordered category sorts after any with a smaller displayOrder.
        var displayOrder = 999
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (reader.peek() === JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            if (name.equals("id", true)) {
                categoryId = reader.nextString()
            } else if (name.equals("name", true)) {
                catName = reader.nextString()
            } else if (name.equals("description", true)) {
                catDesc = reader.nextString()
            } else if (name.equals("articles", true)) {
                // readArticles returns its list already sorted; a repeated "articles" key appends
                // a second sorted run after the first.
                articles.addAll(readArticles(reader))
            } else if (name.equals("displayOrder", true)) {
                displayOrder = reader.nextInt()
            } else {
                Timber.w("Unrecognized key '$name' in profile; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()
        return AppTipCategory(
            categoryId,
            catName,
            catDesc,
            displayOrder,
            articles
        )
    }

    @Throws(IOException::class)
    private fun readArticles(reader: JsonReader): List<AppTip> {
        val articles = mutableListOf<AppTip>()
        reader.beginArray()
        while (reader.hasNext()) {
            // Each element must be an object, or beginObject throws and the whole parse fails.
            reader.beginObject()
            var articleId = ""
            var number = 0
            var tipName = ""
            var url = ""
            var displayOrder = 999
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (reader.peek() === JsonToken.NULL) {
                    reader.nextNull()
                    continue
                }
                if (name.equals("id", true)) {
                    articleId = reader.nextString()
                } else if (name.equals("number", true)) {
                    number = reader.nextInt()
                } else if (name.equals("name", true)) {
                    tipName = reader.nextString()
                } else if (name.equals("publicURL", true)) {
                    url = reader.nextString()
                } else if (name.equals("displayOrder", true)) {
                    displayOrder = reader.nextInt()
                } else {
                    Timber.w("Unrecognized key '$name' in app tip; skipping")
                    reader.skipValue()
                }
            }
            reader.endObject()
            // An AppTip is added for every element, even an empty {}, which yields an empty id,
            // name and url, number 0 and displayOrder 999.
            articles.add(AppTip(articleId, number, tipName, url, displayOrder))
        }
        reader.endArray()
        if (articles.size > 1) {
            articles.sortBy { it.displayOrder }
        }
        return articles
    }
}
