/*
 * Writes one info-level log line through Timber for each usage event or screen view. Each public
 * function fixes a name and passes log the organization, the event and any named details it takes.
 * Functions that take only one of organization and event pass null for the other. The name,
 * organization, event and details are only formatted and logged; nothing else is done with them
 * here.
 */
package com.telrerix.eventsential.util

import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Tenant
import timber.log.Timber

/**
 * Usage events and screen views. There is no analytics service: each one is written to the log as
 * its name, the organization and event it concerns, and its details.
 */
object Analytics {

    fun logEvent_event_entered(event: Event?) = log("event_entered", null, event)

    fun logEvent_event_selected(event: Event?) = log("event_selected", null, event)

    fun logEvent_organization_selected(org: Tenant?) = log("organization_selected", org, null)

    fun logEvent_organization_entered(org: Tenant?) = log("organization_entered", org, null)

    fun logEvent_organization_events_list_opened(org: Tenant?) = log("organization_events_list_opened", org, null)

    /**
     * appName is added as a detail and may be null.
     */
    fun logEvent_memberCentric_launched(org: Tenant?, event: Event?, appName: String?) =
        log("memberCentric_launched", org, event, "appName" to appName)

    /**
     * contentType names what was shared ("Session", "Notebook", …), shareType how ("summary" or
     * "calendar event").
     */
    fun logEvent_shared_content(org: Tenant?, event: Event?, contentType: String, shareType: String) =
        log("shared_content", org, event, "contentType" to contentType, "shareType" to shareType)

    fun logView_aboutThisApp(org: Tenant?, event: Event?) = log("view_aboutThisApp", org, event)

    fun logView_community(org: Tenant?, event: Event?) = log("view_community", org, event)

    fun logView_help(org: Tenant?, event: Event?) = log("view_help", org, event)

    fun logView_twitter(org: Tenant?, event: Event?) = log("view_twitter", org, event)

    fun logView_announcements(org: Tenant?, event: Event?) = log("view_announcements", org, event)

    /**
     * id is written as a detail after org and event, e.g. id=7.
     */
    fun logView_contentFeed(org: Tenant?, event: Event?, id: Long) = log("view_contentFeed", org, event, "id" to id)

    fun logView_htmlContent(org: Tenant?, event: Event?, id: Long) = log("view_htmlContent", org, event, "id" to id)

    fun logView_help_appTipsItem(org: Tenant?, event: Event?, articleId: String?) =
        log("view_help_appTipsItem", org, event, "articleId" to articleId)

    fun logView_customList(org: Tenant?, event: Event?, listName: String?, listId: String?) =
        log("view_customList", org, event, "listName" to listName, "listId" to listId)

    /**
     * Takes only the organization, so the event is logged as "-".
     */
    fun logView_conversationDetailForBologna(org: Tenant?) = log("view_conversationDetailForBologna", org, null)

    fun logView_conversationPeopleForBologna(org: Tenant?) = log("view_conversationPeopleForBologna", org, null)

    fun logView_conversationDetailForEvent(event: Event?) = log("view_conversationDetailForEvent", null, event)

    fun logView_conversationPeopleForEvent(event: Event?) = log("view_conversationPeopleForEvent", null, event)

    fun logView_dashboard(event: Event?) = log("view_dashboard", null, event)

    fun logView_eventDetails(event: Event?) = log("view_eventDetails", null, event)

    fun logView_exhibitors(event: Event?) = log("view_exhibitors", null, event)

    fun logView_schedule(event: Event?) = log("view_schedule", null, event)

    fun logView_directory(event: Event?) = log("view_directory", null, event)

    fun logView_timeline(event: Event?) = log("view_timeline", null, event)

    fun logView_maps(event: Event?) = log("view_maps", null, event)

    fun logView_speakers(event: Event?) = log("view_speakers", null, event)

    fun logView_timeline_commenting(event: Event?) = log("view_timeline_commenting", null, event)

    fun logView_timeline_posting(event: Event?) = log("view_timeline_posting", null, event)

    /**
     * Example: "Analytics shared_content org=- event=12 (Annual Meeting) contentType=Session
     * shareType=summary".
     */
    private fun log(name: String, org: Tenant?, event: Event?, vararg details: Pair<String, Any?>) {
        val text = StringBuilder("Analytics ").append(name)
        // A null org shows as "-". Otherwise it shows as id and name, so organization 3 named
        // Finance appears as "3 (Finance)", and one with a null name as "3 (null)". Events are
        // shown the same way.
        text.append(" org=").append(if (org == null) "-" else "${org.id} (${org.name})")
        text.append(" event=").append(if (event == null) "-" else "${event.id} (${event.name})")
        // Details appear in argument order. StringBuilder.append writes a null value as "null", so
        // logView_customList with no listId gives "listId=null".
        for ((key, value) in details) {
            text.append(' ').append(key).append('=').append(value)
        }
        // Every function logs at info level, whichever one called.
        Timber.i(text.toString())
    }
}
