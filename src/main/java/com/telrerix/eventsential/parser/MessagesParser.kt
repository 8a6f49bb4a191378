/*
 * Streams a messages JSON document into a PackedConversationSet. readJsonStream reads the root's
 * "currentThrough" and "conversations" keys, and readConversations loops over that array.
 * readConversation fills one PackedConversation, including the inline "otherParty" object and its
 * "messages" array, and readMessage turns each message object into a Message. All methods share
 * one JsonReader cursor, so each must consume exactly the value it starts on. Keys match
 * case-insensitively, and null values are consumed without setting anything.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.model.PackedConversation
import com.telrerix.eventsential.model.PackedConversationSet
import com.telrerix.eventsential.util.Tools
import timber.log.Timber
import java.io.IOException
import java.util.ArrayList
import java.util.Date

/**
 * Holds no state; each call depends only on the reader it is given.
 */
class MessagesParser {

    @Throws(IOException::class)
    fun readJsonStream(`in`: JsonReader): PackedConversationSet {
        val conversations = ArrayList<PackedConversation>()
        // Nullable so a missing or null root "currentThrough" stays distinguishable from a real
        // value.
        var currentThrough: Long? = null

        `in`.beginObject()
        while (`in`.hasNext()) {
            val name = `in`.nextName()
            if (`in`.peek() === JsonToken.NULL) {
                `in`.nextNull()
            } else if (name.equals("currentThrough", ignoreCase = true)) {
                currentThrough = `in`.nextLong()
            } else if (name.equals("conversations", ignoreCase = true)) {
                // Uses addAll, so if the key appears twice, the conversations from both arrays end
                // up in the list in document order.
                conversations.addAll(readConversations(`in`))
            } else {
                // Unknown root keys are skipped silently, whereas the nested readers log a warning
                // for each one.
                `in`.skipValue()
            }
        }
        `in`.endObject()

        return PackedConversationSet(conversations, currentThrough)
    }

    @Throws(IOException::class)
    private fun readConversations(`in`: JsonReader): List<PackedConversation> {
        val conversations = ArrayList<PackedConversation>()
        `in`.beginArray()
        while (`in`.hasNext()) {
            conversations.add(readConversation(`in`))
        }
        `in`.endArray()
        return conversations
    }

    @Throws(IOException::class)
    private fun readConversation(`in`: JsonReader): PackedConversation {
        val conversation = PackedConversation()

        `in`.beginObject()
        while (`in`.hasNext()) {
            val name = `in`.nextName()
            if (`in`.peek() === JsonToken.NULL) {
                `in`.nextNull()
            } else if (name.equals("eventID", ignoreCase = true)) {
                conversation.eventId = `in`.nextLong()
            } else if (name.equals("organizationID", ignoreCase = true)) {
                // The JSON's "organizationID" is stored as tenantId, and readMessage uses the same
                // mapping.
                conversation.tenantId = `in`.nextLong()
            } else if (name.equals("otherPartyID", ignoreCase = true)) {
                conversation.otherUserId = `in`.nextString()
            } else if (name.equals("otherParty", ignoreCase = true)) {
                // The otherParty fields are flattened onto the conversation's otherUser*
                // properties instead of being kept as a separate object.
                `in`.beginObject()
                while (`in`.hasNext()) {
                    val opName = `in`.nextName()
                    if (`in`.peek() === JsonToken.NULL) {
                        `in`.nextNull()
                    } else if (opName.equals("userID", ignoreCase = true)) {
                        // Dropped without a warning; the other user's id comes from the
                        // conversation's own "otherPartyID" key.
                        `in`.skipValue()
                    } else if (opName.equals("emailHash", ignoreCase = true)) {
                        conversation.otherUserEmailHash = `in`.nextString()
                    } else if (opName.equals("givenName", ignoreCase = true)) {
                        conversation.otherUserGivenName = `in`.nextString()
                    } else if (opName.equals("familyName", ignoreCase = true)) {
                        conversation.otherUserFamilyName = `in`.nextString()
                    } else if (opName.equals("title", ignoreCase = true)) {
                        conversation.otherUserTitle = `in`.nextString()
                    } else if (opName.equals("organization", ignoreCase = true)) {
                        conversation.otherUserOrganization = `in`.nextString()
                    } else if (opName.equals("pictureURL", ignoreCase = true)) {
                        conversation.otherUserPictureUrl = `in`.nextString()
                    } else if (opName.equals("messagingOption", ignoreCase = true)) {
                        conversation.otherUserMessagingOption = `in`.nextBoolean()
                    } else if (opName.equals("eventID", ignoreCase = true)) {
                        // Also dropped without a warning; the conversation-level "eventID" and
                        // "organizationID" keys supply these values.
                        `in`.skipValue()
                    } else if (opName.equals("organizationID", ignoreCase = true)) {
                        `in`.skipValue()
                    } else {
                        // unrecognized key, skip
                        Timber.w("Unrecognized key '$opName' in conversation element (otherParty sub-object); skipping")
                        `in`.skipValue()
                    }
                }
                // Closing the sub-object returns the cursor to the conversation's own key loop.
                `in`.endObject()
            } else if (name.equals("currentThrough", ignoreCase = true)) {
                conversation.currentThrough = `in`.nextLong()
            } else if (name.equals("nextPageURL", ignoreCase = true)) {
                conversation.nextPageUrl = `in`.nextString()
            } else if (name.equals("discontinuity", ignoreCase = true)) {
                conversation.discontinuity = `in`.nextLong()
            } else if (name.equals("messages", ignoreCase = true)) {
                `in`.beginArray()
                // Built as a fresh list and assigned whole, so a repeated "messages" key replaces
                // the earlier messages rather than appending to them.
                val newMessages = ArrayList<Message>()
                while (`in`.hasNext()) {
                    newMessages.add(readMessage(`in`))
                }
                conversation.messages = newMessages
                `in`.endArray()
            } else {
                // unrecognized key, skip
                Timber.w("Unrecognized key '$name' in conversation element; skipping")
                `in`.skipValue()
            }
        }
        `in`.endObject()
        return conversation
    }

    @Throws(IOException::class)
    private fun readMessage(`in`: JsonReader): Message {
        val message = Message()
        // The JSON carries no read flag, so every parsed message starts unread.
        message.isRead = false

        // loop through each field, parsing as we go
        `in`.beginObject()
        while (`in`.hasNext()) {
            val messageName = `in`.nextName()
            if (`in`.peek() === JsonToken.NULL) {
                `in`.nextNull()
            } else if (messageName.equals("id", ignoreCase = true)) {
                message.id = `in`.nextString()
            } else if (messageName.equals("otherPartyID", ignoreCase = true)) {
                message.otherPartyId = `in`.nextString()
            } else if (messageName.equals("isOutgoing", ignoreCase = true)) {
                message.isOutgoing = `in`.nextBoolean()
            } else if (messageName.equals("organizationID", ignoreCase = true)) {
                // Same "organizationID" to tenantId mapping as at the conversation level.
                message.tenantId = `in`.nextLong()
            } else if (messageName.equals("eventID", ignoreCase = true)) {
                message.eventId = `in`.nextLong()
            } else if (messageName.equals("content", ignoreCase = true)) {
                message.content = `in`.nextString()
            } else if (messageName.equals("sentOn", ignoreCase = true)) {
                try {
                    // A parse failure is logged and leaves sentOn at its default; the message
                    // itself is still returned.
                    message.sentOn = Tools.parseDateString(`in`.nextString(), null, Date())
                } catch (e: Exception) {
                    Timber.e(e, "Error attempting to parse sentOn")
                }

            } else if (messageName.equals("timestamp", ignoreCase = true)) {
                message.timestamp = `in`.nextLong()
            } else {
                // unrecognized key, skip
                Timber.w("Unrecognized key '$messageName' in message; skipping")
                `in`.skipValue()
            }
        }
        `in`.endObject()

        return message
    }

}
