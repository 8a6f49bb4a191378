package com.telrerix.eventsential.fragment

import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentCustomListDetailBinding
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.greenrobot.greendao.query.Query
import timber.log.Timber

class CustomContentDetailFragment : ContentDetailFragment() {
    private var _binding: FragmentCustomListDetailBinding? = null

    /**
     * Throws if used before onCreateView or after onDestroyView; only touch views between those
     * two calls.
     */
    private val binding get() = _binding!!


    private var itemId: Long = 0L
    private var hasPopulatedRelatedItems = false

    private var _item: CustomListItem? = null
    /**
     * Loaded from the DAO on first read and cached. If the load returns null, every later read
     * queries again.
     */
    private val item:CustomListItem?
        get() {
            if (_item == null) {
                _item = ESApp.instance.daoSession.customListItemDao.load(itemId)
            }
            return _item
        }

    private var listDefinition: CustomListDefinition? = null

    private var receiver: UpdateReceiver? = null

    private var customUnselected: Drawable? = null
    private var customSelected: Drawable? = null
    private var sessionUnselected: Drawable? = null
    private var sessionSelected: Drawable? = null
    private var parentSessionUnselected: Drawable? = null
    private var parentSessionSelected: Drawable? = null
    private var exhibitorUnselected: Drawable? = null
    private var exhibitorSelected: Drawable? = null
    private var exhibitorVisited: Drawable? = null
    private var lockUnselected: Drawable? = null
    private var lockSelected: Drawable? = null

    private var disclosureArrow: Drawable? = null

    private var menu: Menu? = null
    private val userRoles = HashSet<String>()
    private var userTimeZone: TimeZone? = null
    private var overrideTimeZone: TimeZone? = null
    private var dateStyle = Constants.DateStyle.NONE
    private var f: DateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
    private var defaultTimeZone = TimeZone.getDefault()
    private var relatedItems: MutableMap<Long, String> = HashMap()
    private var qryChildSessions: Query<Session>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // A missing "id" argument leaves itemId at 0, so the item lookup uses key 0.
            itemId = it.getLong("id")
        }

        receiver = UpdateReceiver()
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCustomListDetailBinding.inflate(inflater, container, false)

        binding.phoneRow.setOnClickListener {
            item ?: return@setOnClickListener

            val phone = item?.phone
            phone ?: return@setOnClickListener
            if (phone.isBlank()) return@setOnClickListener

            try {
                var telephone = phone
                // Adds the scheme so Uri.parse yields a dial URI, e.g. "555 1234" becomes "tel:555
                // 1234". ACTION_DIAL opens the dialer without placing the call.
                if (!telephone.startsWith("tel:")) telephone = "tel:$telephone"
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(telephone))
                startActivity(intent)
            } catch (e: Exception) {
                Timber.w(e, "Unable to parse phone number")
                lifecycleActivity?.toast(R.string.ErrorUnableToDialNumber)
            }
        }

        binding.emailRow.setOnClickListener {
            item ?: return@setOnClickListener

            val email = item?.email
            email ?: return@setOnClickListener
            if (email.isBlank()) return@setOnClickListener

            // Stays null when parsing throws, which leads to the error toast below instead of an
            // intent.
            var uri : Uri? = null
            try {

                try {
                    var mail = email
                    if (!mail.startsWith("mailto:")) mail = "mailto:$mail"
                    uri = Uri.parse(mail)
                } catch (e: Exception) {
                    Timber.w(e, "Unable to parse email address")
                }

                if (uri != null) {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
                else
                    lifecycleActivity?.toast(R.string.ErrorUnableToLoadEmail)
            } catch (e: Exception) {
                Timber.w(e, "Unable to open a new email message")
                lifecycleActivity?.toast(R.string.ErrorUnableToLoadEmail)
            }
        }

        binding.websiteRow.setOnClickListener {
            item ?: return@setOnClickListener

            var url = item?.websiteUrl
            url ?: return@setOnClickListener
            if (url.isBlank()) return@setOnClickListener

            try {
                if (!url.startsWith("http")) url = "http://$url"

                if (Tools.shouldOpenUrlInExternalBrowser(url)) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }
                else {
                    val i = Intent(lifecycleActivity, WebViewActivity::class.java)
                    i.putExtra("ContentType", "URL")
                    i.putExtra("URL", url)
                    startActivity(i)
                }
            } catch (e: Exception) {
                Timber.w(e, "Unable to open website")
                lifecycleActivity?.toast(getString(R.string.ErrorUnableToLoadURL))
            }
        }

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Get icons
        try {
            // Returning here also skips the session query and the list definition load below, so
            // both stay null. onResume and onPause then skip the receiver.
            lifecycleActivity ?: return
            customUnselected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.custom_unselected)
            customSelected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.custom_selected)
            sessionUnselected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.schedule_unselected)
            sessionSelected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.schedule_selected)
            parentSessionUnselected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.parent_session_unselected)
            parentSessionSelected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.parent_session_selected)
            exhibitorUnselected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.exhibitor_unselected)
            exhibitorSelected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.exhibitor_selected)
            exhibitorVisited = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.exhibitor_visited)

            // Both lock icons come from the same resource. mutate() gives each its own state, so
            // the two color filters below don't overwrite each other.
            lockUnselected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.ic_menu_locked)?.mutate()
            lockSelected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.ic_menu_locked)?.mutate()

            customSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            sessionSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            parentSessionSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            exhibitorSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            lockUnselected?.setColorFilter(ContextCompat.getColor(lifecycleActivity!!, R.color.DefaultAgendaToggleColor), PorterDuff.Mode.SRC_ATOP)
            lockSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

            // One tinted drawable instance is shared by all three disclosure image views.
            disclosureArrow = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.ic_disclosure)
            disclosureArrow?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            binding.websiteDisclosure.setImageDrawable(disclosureArrow)
            binding.phoneDisclosure.setImageDrawable(disclosureArrow)
            binding.emailDisclosure.setImageDrawable(disclosureArrow)
        } catch (e: Exception) {
            Timber.e(e, "Failed to set up branded drawables")
        }

        // Built once and kept for reuse, ordered by start time and then name.
        qryChildSessions = ESApp.instance.daoSession.sessionDao.queryBuilder()
            .where(SessionDao.Properties.ParentSessionId.eq(0),
                SessionDao.Properties.IsActive.eq(true))
            .orderAsc(SessionDao.Properties.StartTime, SessionDao.Properties.Name)
            .build()

        // The list definition is loaded only when the item exists and names one. It decides
        // whether a broadcast receiver is used at all.
        if (item != null && item?.listDefinitionId != null)
            listDefinition = ESApp.instance.daoSession.customListDefinitionDao.load(item?.listDefinitionId)
    }

    override fun onResume() {
        super.onResume()

        if (listDefinition != null) {
            // The action is specific to this list, e.g. id "42" gives "RD_CustomListID_42".
            // Registration here pairs with the unregister in onPause under the same null check,
            // and listDefinition is set only in onActivityCreated.
            lifecycleActivity?.registerReceiver(receiver, IntentFilter("RD_CustomListID_[id]".replace("[id]", listDefinition!!.id)))
        }

        // Runs on every resume, so details are reloaded each time the fragment returns to the
        // foreground.
        loadDetails()
    }

    override fun onPause() {
        if (listDefinition != null)
            // Must match the registration in onResume. Unregistering a receiver that was never
            // registered throws.
            lifecycleActivity?.unregisterReceiver(receiver)

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }


    /**
     * These are set when the fragment is constructed, using the default locale at that moment. The
     * label also reads ESApp.instance during construction.
     */
    private val dfDayOfWeek = SimpleDateFormat("E", Locale.getDefault())
    private val childSessionsLabel = EventTerminologyHelper.getSubSessionNameCollective(ESApp.instance)
    private val childSessionsLabelLowercase = childSessionsLabel.lowercase(Locale.getDefault())

}
