/*
 * Lets the user pick one message recipient for the currently selected event and returns that
 * person's id to the calling screen as an activity result. onCreate wires the row click and the
 * empty-result listener, then loadDirectory reads the event's recipients into listItems and binds
 * them through SocialProfileAdapter. The options menu adds a collapsible search view whose submit,
 * clear and collapse actions run the adapter's filter with searchViewFilterListener, which
 * switches between the list and a no-results message. Tapping a row reads the user id stored on
 * that row's view and finishes with RESULT_OK.
 */
package com.telrerix.eventsential.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import java.util.ArrayList
import java.util.Locale

import timber.log.Timber

/**
 * Finishes without setting a result whenever the context is invalid, no event is selected or no
 * logged-in account is found, so the caller gets the default cancelled result.
 */
class EventMessageComposePickerActivity : EventBaseActivity() {
    private lateinit var listView: ListView
    private lateinit var noItems: TextView
    /**
     * Stays null until the first loadDirectory, so the search callbacks check it before filtering;
     * later loads reuse it instead of creating a new one.
     */
    private var profileAdapter: SocialProfileAdapter? = null
    /**
     * Shared by every filter call so each filtering pass ends by toggling between the list and the
     * no-results text; it is set in onCreate before loadDirectory can filter.
     */
    private var searchViewFilterListener: Filter.FilterListener? = null

    /**
     * Holds the recipients from the last load; it is cleared and refilled in place rather than
     * replaced, so it stays the same object that was handed to the adapter's constructor.
     */
    private var listItems = arrayListOf<EventUserProfile>()
    /**
     * Kept after the menu is built so loadDirectory can tell whether search is open and reapply
     * the current query.
     */
    private var searchActionView: MenuItem? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_picker)

        // Stopping here avoids looking up views or reading app state when the base activity
        // reports the context as unusable.
        if (contextInvalid) {
            finish()
            return
        }

        listView = findViewById(R.id.listView)
        noItems = findViewById(R.id.noItems)

        val brandingColor = brandingColor
        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)

        listView.onItemClickListener =
            AdapterView.OnItemClickListener { _: AdapterView<*>?, view: View, _: Int, _: Long ->
                val userId = view.getTag(R.id.userId) as String
                selectPerson(userId)
            }

        // Called with the result count once a filter pass has published, e.g. a query matching
        // nobody gives count 0, which shows DirectoryNoResults and hides the list.
        searchViewFilterListener = Filter.FilterListener { count: Int ->
            if (count == 0) {
                noItems.setText(R.string.DirectoryNoResults)
                Extensions.show(noItems)
                Extensions.hide(listView)
            } else {
                Extensions.hide(noItems)
                Extensions.show(listView)
            }
        }

        // Without a selected event there is nothing to list, so the user sees a generic error and
        // the screen closes.
        if (ESApp.getInstance().selectedEvent != null) {
            loadDirectory()
        } else {
            Extensions.toast(this, R.string.ErrorUnableToLoadNonspecific)
            finish()
        }
    }

    /**
     * Returns early with no selected event, and closes the screen if the account is missing,
     * logged out or has a blank id, since recipients are read per event for a signed-in user.
     */
    private fun loadDirectory() {
        if (ESApp.getInstance().selectedEvent == null) {
            return
        }
        val eventId = ESApp.getInstance().selectedEvent?.id ?: return
        val context = this
        val account = ESAccountManager.getAccountInfo(context)
        if (!ESAccountManager.isLoggedIn(context) || account == null || account.id.isNullOrBlank()) {
            Extensions.toast(context, R.string.ConversationsNotLoggedIn)
            finish()
            return
        }

        val list =
            Tools.getMessageRecipientsForEvent(context, ESApp.getInstance().daoSession, eventId)
        // Clearing and adding keeps listItems the same object, e.g. reloading 12 recipients after
        // 10 replaces the contents while the reference given to the adapter stays in use.
        listItems.clear()
        listItems.addAll(list)

        // The first load creates and attaches the adapter; later loads push a fresh copy of the
        // items into the adapter's unfiltered source and notify the list.
        if (profileAdapter == null) {
            profileAdapter = SocialProfileAdapter(
                context,
                R.layout.listitem_directory_person, listItems
            )
            listView.adapter = profileAdapter
        } else {
            profileAdapter?.setItems(listItems)
            profileAdapter?.notifyDataSetChanged()
        }

        if (profileAdapter != null) {
            // If search is open during a reload, the current query runs again so the list shows
            // filtered results rather than the full reload.
            if (searchActionView?.isActionViewExpanded == true) {
                val searchView = searchActionView?.actionView as? SearchView
                if (searchView != null) {
                    profileAdapter?.filter?.filter(searchView.query, searchViewFilterListener)
                }
            }
        }
    }

    /**
     * An empty id is ignored and the picker stays open; otherwise the id goes back under the
     * UserID extra with RESULT_OK.
     */
    private fun selectPerson(userId: String) {
        if (userId.isEmpty()) {
            return
        }
        val result = Intent()
        result.putExtra("UserID", userId)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.directory, menu)

        // Any failure while wiring the search view is logged and the menu is still shown, since
        // the method returns true either way.
        try {
            searchActionView = menu.findItem(R.id.search)
            val searchView = searchActionView?.actionView as? SearchView
            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch))
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Filters on submit and hides the keyboard; returning true tells the
                    // SearchView the submit was handled.
                    override fun onQueryTextSubmit(query: String): Boolean {
                        if (profileAdapter != null) {
                            profileAdapter?.filter?.filter(query, searchViewFilterListener)
                            Extensions.dismissKeyboard(this@EventMessageComposePickerActivity, listView)
                        }
                        return true
                    }

                    // Only blank text triggers filtering, so typing alone does not narrow the
                    // list; clearing the field runs the filter with empty text, which brings back
                    // the whole list.
                    override fun onQueryTextChange(newText: String): Boolean {
                        if (newText.isBlank() && profileAdapter != null) {
                            profileAdapter?.filter?.filter(newText, searchViewFilterListener)
                        }
                        // Returning false leaves the SearchView to apply its default handling of
                        // the text change.
                        return false
                    }
                })
            }

            searchActionView?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener{
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                // Collapsing the search runs an empty filter so the full list comes back;
                // returning true lets the collapse go ahead.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    if (profileAdapter != null) {
                        profileAdapter?.filter?.filter("", searchViewFilterListener)
                    }
                    return true
                }
            })
        } catch (e: Exception) {
            Timber.e(e, "Unable to set up search view")
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's home button closes the picker without a result.
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The list passed in becomes the ArrayAdapter's displayed list, while init resets mItems to a
     * copy that SocialProfileFilter reads as its unfiltered source.
     */
    private inner class SocialProfileAdapter(
        private val ctx: Context,
        private val resource: Int,
        var mItems: ArrayList<EventUserProfile>,
    ) : ArrayAdapter<EventUserProfile?>(
        ctx, resource, mItems
    ) {
        /**
         * Latest filter output; publishResults rebuilds the displayed rows from it.
         */
        var filtered = arrayListOf<EventUserProfile>()
        private var filter: SocialProfileFilter?
        private val inflater: LayoutInflater
        /**
         * Reused across getView calls to build the display name without a new builder per row, and
         * reset before each use.
         */
        private val sb = StringBuilder(0)

        init {
            // Replaces mItems with a clone, so later clear and add calls on the displayed list do
            // not alter the filter source.
            setItems(mItems)
            filter = SocialProfileFilter()
            inflater = ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }


        /**
         * Stores a shallow copy: the profile objects are shared, but later changes to the caller's
         * list do not reach mItems.
         */
        fun setItems(items: ArrayList<EventUserProfile>) {
            this.mItems = items.clone() as ArrayList<EventUserProfile>
        }

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            var item: EventUserProfile? = null
            var exception: Exception? = null
            // A failed lookup is logged and a blank View is returned in place of the row, so a
            // stale position does not crash the list.
            try {
                item = getItem(position)
            } catch (e: NullPointerException) {
                exception = e
            } catch (e: IndexOutOfBoundsException) {
                exception = e
            } catch (e: Exception) {
                exception = e
            }

            if (exception != null) {
                val msg = if (exception is NullPointerException)
                    "List item was null (position: $position)" else if (exception is IndexOutOfBoundsException) "Index out of bounds" else "Unknown exception"
                Timber.e(exception, msg)
                return View(ctx)
            }
            val view: RelativeLayout
            // A new row wraps the inflated layout in a RelativeLayout; a recycled row is reused as
            // it is.
            if (convertView == null) {
                view = RelativeLayout(ctx)
                inflater.inflate(resource, view, true)
            } else {
                view = convertView as RelativeLayout
            }
            val avatar: AvatarLayout
            val name: TextView
            val title: TextView
            val company: TextView
            // The view holder tag caches the child lookups, so findViewById runs only on the first
            // bind of each row view.
            if (view.getTag(R.id.viewHolder) != null) {
                val viewHolder =
                    view.getTag(R.id.viewHolder) as SocialProfileItemViewHolder
                avatar = viewHolder.avatar
                name = viewHolder.name
                title = viewHolder.title
                company = viewHolder.company
            } else {
                avatar = view.findViewById<AvatarLayout>(R.id.avatar)
                name = view.findViewById<TextView>(R.id.name)
                title = view.findViewById<TextView>(R.id.title)
                company = view.findViewById<TextView>(R.id.company)
                view.setTag(
                    R.id.viewHolder, SocialProfileItemViewHolder(
                        avatar, name, title, company
                    )
                )
            }

            if (item != null) {
                // The favorite flag comes from the profile's email hash, and the name parts and
                // branding color go to the avatar alongside the picture URL.
                avatar.setAvatar(
                    item.profile.pictureUrl,
                    item.profile.givenName,
                    item.profile.familyName,
                    -1,
                    brandingColor,
                    ESAccountManager.isFavoriteEmailHash(item.profile.emailHash)
                )

                // E.g. givenName Ada and familyName Lovelace give the display name "Ada Lovelace".
                sb.setLength(0)
                sb.append(item.profile.givenName).append(" ")
                    .append(item.profile.familyName)
                val personName = sb.toString()
                name.text = personName

                // Title and organization are hidden when null or blank, so a missing company shows
                // no empty text line in the row.
                if (!item.profile.title.isNullOrBlank()) {
                    title.text = item.profile.title
                    Extensions.show(title)
                } else {
                    Extensions.hide(title)
                }

                if (!item.profile.organization.isNullOrBlank()) {
                    company.text = item.profile.organization
                    Extensions.show(company)
                } else {
                    Extensions.hide(company)
                }

                // This tag is what the list click handler reads to pick the person.
                view.setTag(R.id.userId, item.profile.id)
            }

            return view
        }

        /**
         * Filters against the adapter's mItems copy, so the full set stays available however many
         * times the displayed list is cleared and refilled.
         */
        private inner class SocialProfileFilter : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val results = FilterResults()
                val filterString =
                    constraint.toString().lowercase(Locale.getDefault())
                // The lowercased string only decides whether a constraint was given; an empty one
                // returns mItems itself as the result.
                if (filterString.isNotEmpty()) {
                    val nMatchList = arrayListOf<EventUserProfile>()
                    val workList = arrayListOf<EventUserProfile>()
                    // Items are copied to a work list under a lock on this filter, and the scan
                    // then runs on that copy, off the main thread as Filter schedules
                    // performFiltering.
                    synchronized(this) {
                        workList.addAll(this@SocialProfileAdapter.mItems)
                    }

                    // Matches the raw constraint against each profile's string form
                    for (p in workList) {
                        if (p.toString().contains(constraint)) {
                            nMatchList.add(p)
                        }
                    }
                    // E.g. three profiles whose string form contains the query give count 3, which
                    // is what the filter listener then receives.
                    results.count = nMatchList.size
                    results.values = nMatchList
                } else {
                    synchronized(this) {
                        results.values = this@SocialProfileAdapter.mItems
                        results.count = this@SocialProfileAdapter.mItems.size
                    }
                }
                return results
            }

            /**
             * Runs on the main thread after performFiltering; it empties the displayed rows and
             * re-adds each filtered profile in its original order.
             */
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                this@SocialProfileAdapter.filtered = results.values as ArrayList<EventUserProfile>
                this@SocialProfileAdapter.notifyDataSetChanged()
                this@SocialProfileAdapter.clear()

                val count = this@SocialProfileAdapter.filtered.size
                for (i in 0..<count) {
                    val p =
                        this@SocialProfileAdapter.filtered[i]
                    this@SocialProfileAdapter.add(p)
                }

                // The closing invalidate makes the list redraw from the rebuilt contents.
                this@SocialProfileAdapter.notifyDataSetInvalidated()
            }
        }
    }

    /**
     * Holds the four child views of one row and is stored as a view tag, so rebinding a recycled
     * row skips the lookups.
     */
    private class SocialProfileItemViewHolder(
        var avatar: AvatarLayout,
        var name: TextView,
        var title: TextView,
        var company: TextView,
    )
}
