/*
 * Shows a modal describing one stored event, found by the "EventID" extra, and lets the user
 * select it. onCreate loads the event row through the greenDAO session and finishes if the lookup
 * throws. If the event is already selected, it forwards straight to EventMainActivity. Otherwise
 * it fills the modal with the branding tint, logo, optional blurred backdrop, title, date and
 * location, description and lock icon. The select button calls loadEvent, which reloads the row
 * and, when online, hands off to EventLoaderActivity with the same id, schema flag and transition
 * extras.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityEventselectionBinding
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.RSGaussianBlurTransformation
import com.telrerix.eventsential.util.Tools
import java.util.Formatter
import timber.log.Timber

class EventSelectionActivity : BaseActivity() {

    // Views
    private lateinit var binding: ActivityEventselectionBinding

    // Model
    private var dbEvent: Event? = null
    /**
     * Defaults to 0 when the "EventID" extra is absent, and 0 is then queried like any other id.
     */
    private var eventId: Long = 0

    // Date and location formatting
    private val formatterSb = StringBuilder()
    /**
     * Writes into formatterSb, so the builder must be emptied before each reuse or old text would
     * be prepended.
     */
    private val formatter = Formatter(formatterSb)

    // Schema
    private var isSchemaChanged: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.binding = ActivityEventselectionBinding.inflate(this.layoutInflater)
        this.setContentView(this.binding.root)
        this.setUpStatusBar(Color.WHITE)

        val intent = intent
        this.eventId = intent.getLongExtra("EventID", 0)
        // Passed on as "ForceUpdate" to whichever activity is started next.
        this.isSchemaChanged = intent.getBooleanExtra("SchemaChangeForceUpdate", false)

        try {
            this.dbEvent =
                ESApp.instance.daoSession.eventDao.queryBuilder().where(EventDao.Properties.Id.eq(this.eventId))
                    .uniqueOrThrow()
        } catch (e: Exception) {
            // Any exception, including no matching row, ends the activity before any view is
            // filled.
            Timber.e(e, "Unable to load event ID ${this.eventId}")
            this.toast(R.string.ErrorUnableToLoadEvent)
            this.finish()
            return
        }

        val dbEvent = this.dbEvent

        // Narrows the nullable field to a local so the code below can use it without further
        // checks.
        if (dbEvent == null) {
            return
        }

        // Already selected, go right to the main menu
        if (dbEvent.isSelected == true) {
            // The schema flag and any "OverrideTransition" extra are copied so the next screen
            // sees the same launch options as this one.
            val mainIntent = Intent(this@EventSelectionActivity, EventMainActivity::class.java)
            mainIntent.putExtra("EventID", dbEvent.id)
            mainIntent.putExtra("ContextEventID", dbEvent.id)
            mainIntent.putExtra("ForceUpdate", this.isSchemaChanged)
            if (this.intent.hasExtra("OverrideTransition")) {
                mainIntent.putExtra(
                    "OverrideTransition",
                    this.intent.getStringExtra("OverrideTransition")
                )
            }
            startActivity(mainIntent)
            // Finishing after the start keeps this modal out of the back stack.
            this.finish()
            return
        }


        ViewCompat.setBackgroundTintList(
            this.binding.modal.select, ColorStateList.valueOf(dbEvent.brandingColor)
        )

        // The literal text "null" counts as missing, as it also does for the description and
        // authentication checks below.
        if (dbEvent.logoUrl.isNullOrBlank() || dbEvent.logoUrl == "null") {
            this.binding.modal.logo.hide()
        } else {
            val logoUrl = PicassoHttp.getInstance(this.applicationContext)
                ?.load(dbEvent.logoUrl.withMaxSize(Tools.convertDipsIntoPx(this, 176)))
            logoUrl?.into(this.binding.modal.logo)
        }

        // The backdrop binding is nullable, so it exists only in some layout variants; the blurred
        // copy and tap-to-close apply only there.
        if (this.binding.backdrop != null) {
            if (!dbEvent.logoUrl.isNullOrBlank() && dbEvent.logoUrl != "null") {
                val logoUrl = PicassoHttp.getInstance(this.applicationContext)
                    ?.load(dbEvent.logoUrl.withMaxSize(Tools.getScreenWidth(this)))
                // Loaded at screen width rather than logo size because it fills the background.
                logoUrl?.transform(RSGaussianBlurTransformation(this, 12))?.into(this.binding.backdrop!!)
            }
            this.binding.backdrop?.setOnClickListener { this.onBackPressed() }
        }
        this.binding.modal.close.setOnClickListener {
            this.onBackPressed()
        }
        this.binding.modal.title.text = dbEvent.name

        // Clears text left by any earlier use of the shared formatter.
        this.formatterSb.setLength(0)
        this.binding.modal.dateAndLocation.text =
            Tools.fromHtml(Tools.generateDateAndLocationStringForEvent(this, this.formatter, dbEvent, 3))

        // Only null and "null" hide the description, so a blank string still shows the view with
        // trimmed text.
        if (dbEvent.aboutContent == null || dbEvent.aboutContent == "null") {
            this.binding.modal.description.hide()
        } else {
            this.binding.modal.description.showText(Tools.trim(dbEvent.aboutContent))
        }

        // A non-blank authentication value marks the event as restricted; the lock only explains
        // this with a toast and does not block selection.
        if (!dbEvent.authentication.isNullOrBlank() && dbEvent.authentication != "null") {
            this.binding.modal.lock.show()
            this.binding.modal.lock.setOnClickListener {
                this.toast(R.string.ContentDescriptionEventRestricted)
            }
        } else {
            this.binding.modal.lock.hide()
        }

        this.binding.modal.select.setOnClickListener {
            this.loadEvent()
        }

    }

    private fun loadEvent() {
        // load database event if available
        this.dbEvent = ESApp.instance.daoSession.eventDao.load(this.eventId)
        if (this.dbEvent == null) {
            Timber.e("Event data not found")
            this.toast(R.string.ErrorUnableToLoadEvent)
            this.finish()
            return
        }

        // Offline, the activity stays open so the user can retry after reconnecting.
        if (ESApp.instance.isOnline) {
            val serviceIntent = Intent(this@EventSelectionActivity, EventLoaderActivity::class.java)
            serviceIntent.putExtra("EventID", this.eventId)
            serviceIntent.putExtra("ContextEventID", this.eventId)
            serviceIntent.putExtra("ForceUpdate", this.isSchemaChanged)
            if (this.intent.hasExtra("OverrideTransition")) {
                serviceIntent.putExtra(
                    "OverrideTransition",
                    this.intent.getStringExtra("OverrideTransition")
                )
            }
            this.startActivity(serviceIntent)
            this.finish()
        } else {
            // Offline: tell the user a connection is required
            this.toast(R.string.ErrorConnectivityRequired, Toast.LENGTH_LONG)
        }
    }
}
