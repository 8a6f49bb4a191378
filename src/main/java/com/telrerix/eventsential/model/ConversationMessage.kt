package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.Message

/**
 * A message row in a conversation thread with its delivery state. Messages loaded from the
 * database or the server are SUCCESSFUL; one just composed starts PENDING until the send
 * finishes.
 */
class ConversationMessage(var message: Message?, var status: Status) {

    constructor(message: Message) : this(message, Status.SUCCESSFUL)

    enum class Status {
        PENDING,
        FAILED,
        SUCCESSFUL
    }
}
