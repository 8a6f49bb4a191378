/*
 * Lets the user pick a messaging recipient among the selected organization's known contacts and
 * returns the chosen user ID as the "UserID" result extra. onCreate checks the context and the
 * selected org, then loadKnownContacts reads matching profiles from the local database into the
 * profiles list that the adapter renders. Each row's view carries its user ID as a tag, which the
 * click listener reads back and hands to selectPerson; selectPerson sets RESULT_OK and finishes.
 * The search menu item opens OrgContactSearchActivity for a result, and a non-blank ID coming back
 * takes the same selectPerson path.
 */
package com.telrerix.eventsential.activity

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
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.TenantSocialProfile
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions
import timber.log.Timber

class OrgMessageComposePickerActivity : OrgBaseActivity() {
    private lateinit var listView: ListView
    private lateinit var noItems: TextView
    /**
     * Created on the first non-empty load and backed by profiles, so later loads only need
     * notifyDataSetChanged.
     */
    private var profileAdapter: TenantSocialProfileAdapter? = null
    /**
     * This same list instance is handed to the adapter, so it must be refilled in place, never
     * replaced.
     */
    private val profiles = ArrayList<TenantSocialProfile>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_picker)

        // Finishes before any view lookup when contextInvalid is set.
        if(contextInvalid) {
            finish()
            return
        }

        listView = findViewById(R.id.listView)
        noItems = findViewById(R.id.noItems)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpActionBar(toolbar, brandingColor, false)

        listView.onItemClickListener = AdapterView.OnItemClickListener { _, view, _, _ ->
            val userIdPick = view.getTag(R.id.userId) as String? ?: return@OnItemClickListener
            selectPerson(userIdPick)
        }

        if(ESApp.instance.selectedOrg != null) {
            loadKnownContacts()
        } else {
            Extensions.toast(this, R.string.ErrorUnableToLoadNonspecific)
            finish()
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode) {
            Constants.REQUEST_CODE_CHOOSE_RECIPIENT -> {
                // A cancelled search, missing data or a null or blank ID leaves the picker open.
                if(resultCode == RESULT_OK && data != null) {
                    val selectedPersonUserId = data.getStringExtra("UserID")
                    if(selectedPersonUserId != null && !selectedPersonUserId.isBlank()) {
                        selectPerson(selectedPersonUserId)
                    }
                }
            }

            else -> Unit
        }
    }
    
    private fun loadKnownContacts() {
        val org = ESApp.instance.selectedOrg ?: return
        val localCtxt: Context = this
        
        // Contacts are only listed for a logged-in account; otherwise the screen shows a toast and
        // closes.
        if(!ESAccountManager.isLoggedIn(localCtxt)) {
            Extensions.toast(localCtxt, R.string.ConversationsNotLoggedIn)
            finish()
            return
        }
        
        val daoSession = ESApp.instance.daoSession
        // Keeps this tenant's profiles that have messaging enabled and are known contacts, sorted
        // by family name and then given name. For example, family "Ames" comes before "Baker", and
        // two "Ames" entries are ordered by given name.
        val knownContacts = daoSession.tenantSocialProfileDao.queryBuilder()
            .where(TenantSocialProfileDao.Properties.TenantId.eq(org.id))
            .where(TenantSocialProfileDao.Properties.MessagingOption.eq(true))
            .where(TenantSocialProfileDao.Properties.IsKnownContact.eq(true))
            .orderAsc(TenantSocialProfileDao.Properties.FamilyName, TenantSocialProfileDao.Properties.GivenName)
            .list()
        
        // Clear and addAll keep the list the adapter already holds.
        profiles.clear()
        profiles.addAll(knownContacts)
        
        Timber.v("Found " + knownContacts.size + " known contacts in database")
        
        if(profiles.isNotEmpty()) {
            // The first non-empty load creates and attaches the adapter; later loads notify the
            // existing one.
            if(profileAdapter == null) {
                profileAdapter = TenantSocialProfileAdapter(localCtxt, R.layout.listitem_directory_person, profiles)
                listView.adapter = profileAdapter
            } else {
                profileAdapter!!.notifyDataSetChanged()
            }
            Extensions.hide(noItems)
            Extensions.show(listView)
        } else {
            // With no matches, the list is hidden and an explanatory message shows in its place.
            noItems.setText(R.string.OrgKnownContactsNoResults)
            Extensions.show(noItems)
            Extensions.hide(listView)
        }
    }
    
    private fun selectPerson(userId: String) {
        if(userId.isEmpty()) {
            return
        }
        
        // Uses the same "UserID" key that onActivityResult reads from the search screen, so
        // callers see one result format.
        val result = Intent()
        result.putExtra("UserID", userId)
        setResult(RESULT_OK, result)
        finish()
    }
    
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.conversations_org_compose_picker, menu)
        return true
    }
    
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home) {
            finish()
            return true
        } else if(item.itemId == R.id.search) {
            val org = ESApp.instance.selectedOrg
            if(org != null) {
                val intent = Intent(this, OrgContactSearchActivity::class.java)
                intent.putExtra("ContextTenantID", org.id)
                startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_RECIPIENT)
            }
        }
        
        return super.onOptionsItemSelected(item)
    }
    
    /**
     * Cached on each row view under R.id.viewHolder so recycled rows skip findViewById.
     */
    private class TenantSocialProfileItemViewHolder(val avatar: AvatarLayout, val name: TextView, val title: TextView, val company: TextView)
    
    private inner class TenantSocialProfileAdapter(
        private val ctx: Context,
        private val resource: Int,
        items: ArrayList<TenantSocialProfile>): ArrayAdapter<TenantSocialProfile>(ctx, resource, items) {
        private val inflater = ctx.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Reused for every row to build the display name without a new builder each time.
         */
        private val sb = StringBuilder(0)
        
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var item: TenantSocialProfile? = null
            
            // Any failure to get the item yields an empty placeholder View rather than a crash.
            try {
                item = getItem(position)
            } catch(e: NullPointerException) {
                Timber.e(e, "List item was null (position: $position)")
                return View(ctx)
            } catch(e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return View(ctx)
            } catch(e: Exception) {
                Timber.e(e, "Unknown exception")
                return View(ctx)
            }
            
            var view: RelativeLayout? = null
            
            // A new row wraps the inflated layout in a RelativeLayout; a recycled row is reused
            // when it is a RelativeLayout.
            if(convertView == null) {
                view = RelativeLayout(ctx)
                inflater.inflate(resource, view, true)
            } else {
                view = convertView as? RelativeLayout ?: RelativeLayout(ctx)
            }

            val avatar: AvatarLayout
            val name: TextView
            val title: TextView
            val company: TextView
            // Reuses cached child views when present; otherwise looks them up once and stores a
            // holder.
            if(view.getTag(R.id.viewHolder) != null) {
                val viewHolder = view.getTag(R.id.viewHolder) as TenantSocialProfileItemViewHolder
                avatar = viewHolder.avatar
                name = viewHolder.name
                title = viewHolder.title
                company = viewHolder.company
            } else {
                avatar = view.findViewById(R.id.avatar)
                name = view.findViewById(R.id.name)
                title = view.findViewById(R.id.title)
                company = view.findViewById(R.id.company)
                view.setTag(R.id.viewHolder, TenantSocialProfileItemViewHolder(avatar, name, title, company))
            }
            
            if(item != null) {
                val pictureUrl = item.pictureUrl
                val givenName = item.givenName
                val familyName = item.familyName
                avatar.setAvatar(pictureUrl, givenName,
                    familyName, -0x1, brandingColor, item.isFavorite)
                // Resets the shared builder so text from the previous row does not carry over.
                sb.setLength(0)
                // For example, given "A" and family "B" give "A B".
                sb.append(item.givenName).append(" ").append(item.familyName)
                name.text = sb.toString()
                val itemTitle = item.title
                // Null or blank titles are hidden, and non-blank ones are shown again, because a
                // recycled row may have been hidden for an earlier item.
                if(itemTitle != null && !itemTitle.isBlank()) {
                    title.text = item.title
                    Extensions.show(title)
                } else {
                    Extensions.hide(title)
                }
                val itemCompany = item.company
                if(itemCompany != null && !itemCompany.isBlank()) {
                    company.text = item.company
                    Extensions.show(company)
                } else {
                    Extensions.hide(company)
                }
                
                // The click listener reads this tag to learn which user the row stands for.
                view.setTag(R.id.userId, item.userId)
            }
            
            return view
        }
    }
}
