/*
 * Resolves the display words the app uses for sessions, speakers, exhibitors and resources. It
 * prefers the terminology of the event currently selected in ESApp and falls back to string
 * resources. Each public getter reads one terminology field, chosen by TerminologyStyle where
 * there are two forms, and passes it with the matching default to getProperty. The terminology is
 * read fresh on every call and nothing is cached, so a change of selected event shows on the next
 * call.
 */
package com.telrerix.eventsential.util

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.EventTerminology

object EventTerminologyHelper {

    /**
     * Picks between a getter's ...Singular and ...Collective terminology field and the matching
     * default resource.
     */
    enum class TerminologyStyle {
        SINGULAR,
        COLLECTIVE
    }

    // ===========================================================================================

    // Sessions
    fun getSessionName(ctx: Context, terminologyStyle: TerminologyStyle): String {
        // The when covers every enum value and has no else branch, so adding a style will not
        // compile until each getter handles it.
        return when (terminologyStyle) {
            // The default string is fetched from resources on every call, even when the override
            // is used.
            TerminologyStyle.SINGULAR -> getProperty(getTerminology()?.sessionNameSingular, ctx.getString(R.string.DefaultSessionNameSingular))
            TerminologyStyle.COLLECTIVE -> getProperty(getTerminology()?.sessionNameCollective, ctx.getString(R.string.DefaultSessionNameCollective))
        }
    }

    /**
     * Only a collective form exists for sub-sessions, so this getter takes no style.
     */
    fun getSubSessionNameCollective(ctx: Context): String {
        return getProperty(getTerminology()?.subSessionNameCollective, ctx.getString(R.string.DefaultSubSessionNameCollective))
    }

    // ===========================================================================================

    // Speakers
    fun getSpeakerName(ctx: Context, terminologyStyle: TerminologyStyle): String {
        return when (terminologyStyle) {
            TerminologyStyle.SINGULAR -> getProperty(getTerminology()?.speakerNameSingular, ctx.getString(R.string.DefaultSpeakerNameSingular))
            TerminologyStyle.COLLECTIVE -> getProperty(getTerminology()?.speakerNameCollective, ctx.getString(R.string.DefaultSpeakerNameCollective))
        }
    }

    /**
     * Labels the organization property of a speaker; it has one form only.
     */
    fun getSpeakerPropertyOrganization(ctx: Context): String {
        return getProperty(getTerminology()?.speakerPropertyOrganization, ctx.getString(R.string.DefaultSpeakerPropertyOrganization))
    }

    // ===========================================================================================

    // Exhibitors
    fun getExhibitorName(ctx: Context, terminologyStyle: TerminologyStyle): String {
        return when (terminologyStyle) {
            TerminologyStyle.SINGULAR -> getProperty(getTerminology()?.exhibitorNameSingular, ctx.getString(R.string.DefaultExhibitorNameSingular))
            TerminologyStyle.COLLECTIVE -> getProperty(getTerminology()?.exhibitorNameCollective, ctx.getString(R.string.DefaultExhibitorNameCollective))
        }
    }

    /**
     * Like the other property getters, it needs only a Context for the fallback resource.
     */
    fun getExhibitorPropertyBooth(ctx: Context): String {
        return getProperty(getTerminology()?.exhibitorPropertyBooth, ctx.getString(R.string.DefaultExhibitorPropertyBooth))
    }

    fun getExhibitorPropertyContactLabel(ctx: Context): String {
        return getProperty(getTerminology()?.exhibitorPropertyContact, ctx.getString(R.string.DefaultExhibitorPropertyContact))
    }

    // ===========================================================================================

    // Resources
    fun getResourceName(ctx: Context, terminologyStyle: TerminologyStyle): String {
        return when (terminologyStyle) {
            TerminologyStyle.SINGULAR -> getProperty(getTerminology()?.resourceNameSingular, ctx.getString(R.string.DefaultResourceNameSingular))
            TerminologyStyle.COLLECTIVE -> getProperty(getTerminology()?.resourceNameCollective, ctx.getString(R.string.DefaultResourceNameCollective))
        }
    }

    // =========================================================================================== PRIVATE METHODS

    private fun getProperty(property: String?, defaultValue: String): String {
        // A null, empty or whitespace-only override falls back to the default, so the result is
        // never null.
        return if (property.isNullOrBlank()) defaultValue else property
    }

    /**
     * A null result makes every ?. chain above yield null, so each getter returns its resource
     * default.
     */
    private fun getTerminology(): EventTerminology? {
        return ESApp.getInstance().selectedEventTerminology
    }
}
