package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.Appointment

/**
 * The reconciled agenda: the server's selections and appointments, plus any error messages it
 * reported.
 */
class AgendaResponse(
    val selections: ArrayList<AgendaItem>,
    val appointments: ArrayList<Appointment>,
    val errors: ArrayList<String>
)
