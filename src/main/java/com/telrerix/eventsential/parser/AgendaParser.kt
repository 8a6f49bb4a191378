/*
 * Reads an agenda response from a streaming JSON reader into an AgendaResponse that holds agenda
 * selections, appointments and error strings. readJsonStream walks the root object and descends
 * into "agenda". It hands each element of the "selections" and "appointments" arrays to
 * readSelection or readAppointment, and passes the "errors" value to readErrors. Every level
 * matches keys ignoring case, consumes null values and skips unknown keys after logging them,
 * which keeps the reader aligned with the token stream. The caller must pass a reader positioned
 * before the root object, and on return the whole root object has been consumed.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.greendao.Appointment
import com.telrerix.eventsential.model.AgendaItem
import com.telrerix.eventsential.model.AgendaResponse
import com.telrerix.eventsential.util.Tools
import java.io.IOException
import java.util.Date
import timber.log.Timber

class AgendaParser {
    @Throws(IOException::class)
    fun readJsonStream(reader: JsonReader): AgendaResponse {
        // The lists start empty, so a response without "agenda", "selections", "appointments" or
        // "errors" still yields empty lists rather than nulls; errors is a var because readErrors
        // returns a fresh list that replaces it.
        val selections = ArrayList<AgendaItem>()
        val appointments = ArrayList<Appointment>()
        var errors = ArrayList<String>()
        reader.beginObject()


/*
* Response structure:
* {"agenda": {
*       "selections": [
*           {
*               "agendaItemID": 123456,
*               "version": "0",
*               "interestLevel": 100,
*               "updatedOn": "01/01/1970 12:00:00",
*               "eventID": 123456
*           },
*           {...}
*       ],
*       "appointments": [
*           {
*               "appointmentID": 123456,
*               "version": "0",
*               "clientIdentifier": "fddca6c7-2348-41ad-af13-77ca11621fac",
*               "startTime": "01/01/1970",
*               "endTime": "01/01/1970",
*               "name": "Queued Appointment Request (number 4956e7d1-3f97-4105-a8e7-716076cc8a86)",
*               "aboutContent": "Something, something.",
*               "location": "???",
*               "isActive": true,
*               "isReadOnly": false,
*               "updatedOn": "01/01/1970 12:00:00",
*               "eventID": 123456
*           },
*           {...}
*       ]
*   },
*   "errors": ["first error", ...]
* }
* */
        while (reader.hasNext()) {
            val jsonRootKey = reader.nextName()
            // A null value has to be consumed with nextNull before the next nextName call, because
            // JsonReader won't read a name while a value is still pending; the key is then treated
            // as absent.
            if (reader.peek() === JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            // The match ignores case, so "Agenda" or "AGENDA" is accepted as well.
            if (jsonRootKey.equals("agenda", true)) {
                reader.beginObject()
                while (reader.hasNext()) {
                    val agendaChildKey = reader.nextName()
                    if (reader.peek() === JsonToken.NULL) {
                        reader.nextNull()
                        continue
                    }
                    if (agendaChildKey.equals("selections", true)) {
                        reader.beginArray()
                        // Each array element must be a JSON object, since readSelection starts
                        // with beginObject; a number or string element throws and aborts the whole
                        // parse.
                        while (reader.hasNext()) {
                            val selection = readSelection(reader)
                            selections.add(selection)
                        }
                        reader.endArray()
                    } else if (agendaChildKey.equals("appointments", true)) {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            val appointment = readAppointment(reader)
                            appointments.add(appointment)
                        }
                        reader.endArray()
                    } else {
                        Timber.w("Unrecognized key '$agendaChildKey' in agenda element; skipping")
                        // skipValue drops the whole value, nested objects and arrays included, so
                        // the loop lands on the next key.
                        reader.skipValue()
                    }
                }
                reader.endObject()
            } else if (jsonRootKey.equals("errors", true)) {
                // If "errors" occurs more than once, only the last occurrence survives, because
                // each call returns a new list.
                errors = readErrors(reader)
            } else {
                Timber.w("Unrecognized key '$jsonRootKey' in root; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()

        return AgendaResponse(
            selections,
            appointments,
            errors
        )
    }

    @Throws(IOException::class)
    private fun readSelection(reader: JsonReader): AgendaItem {
        // Fields that are missing or null in the JSON stay null in the returned AgendaItem, which
        // receives them as id, interest level, version and timestamp.
        var version: String? = null
        var agendaItemId: Long? = null
        var interestLevel: Int? = null
        var lastModified: Date? = null
        reader.beginObject()
        while (reader.hasNext()) {
            val jsonKey = reader.nextName()
            if (reader.peek() === JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            if (jsonKey.equals("agendaItemID", true)) {
                agendaItemId = reader.nextLong()
            } else if (jsonKey.equals("interestLevel", true)) {
                interestLevel = reader.nextInt()
            } else if (jsonKey.equals("version", true)) {
                version = reader.nextString()
            } else if (jsonKey.equals("updatedOn", true)) {
                val dateString = reader.nextString()
                lastModified = Tools.parseDateString(dateString)
            } else if (jsonKey.equals("eventID", true)) {
                // eventID is consumed but not kept, so the returned AgendaItem holds no event
                // reference.
                reader.skipValue()
                continue
            } else {
                Timber.w("Unrecognized key '$jsonKey' in agenda item; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()
        return AgendaItem(agendaItemId, interestLevel, version, lastModified)
    }

    @Throws(IOException::class)
    private fun readAppointment(reader: JsonReader): Appointment {
        val appt = Appointment()
        // Every parsed appointment starts with its modified flag cleared; properties whose keys
        // are missing or null keep whatever Appointment's no-arg constructor set.
        appt.setIsModified(false)
        reader.beginObject()
        while (reader.hasNext()) {
            val jsonKey = reader.nextName()
            if (reader.peek() === JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            if (jsonKey.equals("clientIdentifier", true)) {
                val clientIdentifier = reader.nextString()
                appt.setClientIdentifier(clientIdentifier)
            } else if (jsonKey.equals("startTime", true)) {
                val startTime = reader.nextString()
                // The start and end strings go through the three-argument parseDateString, with a
                // fresh Date() of the current moment as the last argument.
                appt.setStartTime(Tools.parseDateString(startTime, null, Date()))
            } else if (jsonKey.equals("endTime", true)) {
                val endTime = reader.nextString()
                appt.setEndTime(Tools.parseDateString(endTime, null, Date()))
            } else if (jsonKey.equals("appointmentID", true)) {
                // appointmentID becomes the appointment's API id, which is kept apart from the
                // clientIdentifier above.
                appt.setApiId(reader.nextLong())
            } else if (jsonKey.equals("name", true)) {
                appt.setName(reader.nextString())
            } else if (jsonKey.equals("aboutContent", true)) {
                appt.setAboutContent(reader.nextString())
            } else if (jsonKey.equals("location", true)) {
                appt.setLocation(reader.nextString())
            } else if (jsonKey.equals("version", true)) {
                appt.setVersion(reader.nextString())
            } else if (jsonKey.equals("isActive", true)) {
                appt.setIsActive(reader.nextBoolean())
            } else if (jsonKey.equals("isReadOnly", true)) {
                appt.setIsReadOnly(reader.nextBoolean())
            } else if (jsonKey.equals("updatedOn", true)) {
                val dateString = reader.nextString() ?: continue
                appt.setLastModified(Tools.parseDateString(dateString))
            } else if (jsonKey.equals("eventID", true)) {
                // As with selections, the event id is read past and not stored on the appointment.
                reader.skipValue()
            } else {
                Timber.w("Unrecognized key '$jsonKey' in appointment item; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()
        return appt
    }

    /**
     * Only an object or an array at "errors" is read; any other value is logged, skipped and
     * yields an empty list.
     */
    @Throws(IOException::class)
    private fun readErrors(reader: JsonReader): ArrayList<String> {
        val errors = ArrayList<String>()
        val token = reader.peek()
        if (token == JsonToken.BEGIN_OBJECT) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.peek()) {
                    JsonToken.STRING -> errors.add(reader.nextString())
                    JsonToken.BEGIN_ARRAY -> {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            if (reader.peek() === JsonToken.STRING) {
                                errors.add(reader.nextString())
                            } else {
                                reader.skipValue()
                            }
                        }
                        reader.endArray()
                    }
                    else -> {
                        Timber.e("Error key was present and was a JSON object, but couldn't decipher its contents")
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
        } else if (token == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                // Only string elements are collected; numbers, nulls and nested values are
                // skipped, so ["a", 5, null, "b"] yields ["a", "b"].
                if (reader.peek() === JsonToken.STRING) {
                    errors.add(reader.nextString())
                } else {
                    reader.skipValue()
                }
            }
            reader.endArray()
        } else {
            // readJsonStream consumes a null before calling here, so this branch is reached for a
            // string, number or boolean at "errors".
            Timber.e("Error key was present, but doesn't appear to be a JSON object")
            reader.skipValue()
        }
        return errors
    }
}
