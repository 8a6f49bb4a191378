/*
 * Shows the user's active organizations as a grouped list, lets them switch to one, and lets them
 * deactivate several at once through a contextual action mode. Each onResume reloads the list from
 * the local database: active selection rows give tenant IDs, those IDs fetch tenants sorted by
 * name into listItems, and the inner adapter renders that list. The checkedItems list and the
 * actionMode field are shared by the fragment, the action-mode callback, the adapter and every row
 * holder, and a non-null actionMode is what switches rows into checkbox mode. The organization
 * cached in selectedOrg on resume can never be checked or deleted.
 */
package com.telrerix.eventsential.fragment

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.EventsActivity
import com.telrerix.eventsential.activity.OrgAddActivity
import com.telrerix.eventsential.activity.OrgLoaderActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentMyorgsBinding
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.TenantDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.setColor
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools

import java.lang.ref.WeakReference
import java.util.Date

import kotlin.math.roundToInt

import timber.log.Timber

class MyOrgsFragment : BaseFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so reading binding outside that window
     * throws.
     */
    private var _binding: FragmentMyorgsBinding? = null
    private val binding get() = _binding!!

    /**
     * Read from the "AllowClose" argument; decides whether tapping the already selected
     * organization finishes the host activity or only shows a toast.
     */
    private var allowClose: Boolean = false
    /**
     * The adapter indexes this list directly, so each rebuild must be followed by a notify call.
     */
    private val listItems = ArrayList<GroupedListItem<Tenant?>>()
    private var adapter: ResultsAdapter? = null

    /**
     * Snapshot of the app-wide selection taken in onResume; isSelectedOrg compares against it to
     * protect that organization from being checked or deleted.
     */
    private var selectedOrg: Tenant? = null

    /**
     * Tenant IDs ticked while in multi-select mode; exitMultiMode empties it.
     */
    private val checkedItems = ArrayList<Long>()
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; rows read it to choose
     * between opening an organization and toggling its checkbox.
     */
    private var actionMode: ActionMode? = null
    private var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            allowClose = getBoolean("AllowClose", false)
        }

        // Without this, onCreateOptionsMenu is never called and the edit item does not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentMyorgsBinding.inflate(inflater, container, false)

        binding.add.setOnClickListener {
            openOrgChooser()
        }

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The list is wired here but stays empty until loadData runs in onResume and notifies this
        // adapter.
        adapter = ResultsAdapter()

        binding.orgs.layoutManager = LinearLayoutManager(context)
        binding.orgs.adapter = adapter
        binding.orgs.itemAnimator = DefaultItemAnimator()
    }

    override fun onResume() {
        super.onResume()

        // Refreshed on every resume so the protected organization and the button tint follow a
        // selection made on another screen.
        selectedOrg = ESApp.instance.selectedOrg

        // ColorStateList.valueOf takes a packed colour int, so the stored brandingColor is
        // converted with toInt; with no branding colour the button keeps its current tint.
        if(selectedOrg?.brandingColor != null) {
            val brandingColor = selectedOrg!!.brandingColor!!.toInt()
            ViewCompat.setBackgroundTintList(binding.add, ColorStateList.valueOf(brandingColor))
        }

        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        _binding = null
    }

    /**
     * Two queries: first the tenant IDs of selection rows whose IsActive flag is non-null and
     * true, then the matching tenants ordered by name.
     */
    private fun loadData() {
        //Fetch organization IDs that you are selected for
        val activeSelectedTenantIds = ESApp.instance.daoSession.selectedTenantDao.queryBuilder()
            .where(
                SelectedTenantDao.Properties.IsActive.isNotNull,
                SelectedTenantDao.Properties.IsActive.eq(true)
            )
            .list()
            .map{ it.tenantId }

        //Grab the organizations that match those IDs
        val activeSelectedOrgs = ESApp.instance.daoSession.tenantDao.queryBuilder()
            .where(TenantDao.Properties.Id.`in`(activeSelectedTenantIds))
            .orderAsc(TenantDao.Properties.Name)
            .list()

        // The first tenant gets FIRST_IN_GROUP and every later one MIDDLE_OF_GROUP, so three
        // tenants give FIRST, MIDDLE, MIDDLE before the list is passed to
        // Tools.terminatePreviousGroupIfNecessary.
        listItems.clear()
        activeSelectedOrgs.forEach {
            if(listItems.isEmpty()) {
                listItems.add(
                    GroupedListItem(
                        GroupedListItemType.FIRST_IN_GROUP,
                        it
                    )
                )
            } else {
                listItems.add(
                    GroupedListItem(
                        GroupedListItemType.MIDDLE_OF_GROUP,
                        it
                    )
                )
            }
        }
        Tools.terminatePreviousGroupIfNecessary(listItems)

        adapter?.notifyDataSetChanged()

        // Exactly one of the list and the empty-state view is shown.
        binding.orgs.showIf(listItems.isNotEmpty())
        binding.noItems.showIf(listItems.isEmpty())
    }

    private fun openOrgChooser() {
        startActivityForResult(Intent(context, OrgAddActivity::class.java), Constants.REQUEST_CODE_CHOOSE_ORG)
    }

    /**
     * Loads the tenant fresh and takes one of three paths: the already selected organization, a
     * tenant with hasBologna, or any other tenant.
     */
    private fun selectOrg(orgId: Long) {
        val activity = lifecycleActivity ?: return

        val org = ESApp.instance.daoSession.tenantDao.load(orgId)
        if (org == null) {
            Timber.e("Unable to locate organization record")
            return
        }
        // refresh reloads the entity from the database, so flags such as hasBologna reflect stored
        // values rather than a cached session copy.
        org.refresh()

        //If the user picks the organization that is already selected, close the screen
        //when that is allowed, otherwise tell the user it is already selected
        if(org.id != null && ESApp.instance.selectedOrg?.id == org.id) {
            if (allowClose) {
                activity.finish()
            } else {
                val message = getString(R.string.MyOrgsAlreadySelected).replace("[orgName]", org.name)
                activity.toast(message)
            }
        } else if(org.hasBologna == true) {
            //Load Bologna
            val intent = Intent(activity, OrgLoaderActivity::class.java)
            // This path leaves ESApp.instance.selectedOrg unchanged and hands the tenant ID to
            // OrgLoaderActivity; finishAffinity clears this task's activities so Back cannot
            // return here.
            intent.putExtra("TenantID", orgId)
            startActivity(intent)
            activity.finishAffinity()
        } else {
            //Select the organization and open its events
            ESApp.instance.selectedOrg = org
            // The selection is stored before EventsActivity starts, and the same ID is passed as
            // both TenantID and ContextTenantID.
            val intent = Intent(activity, EventsActivity::class.java)
            intent.putExtra("TenantID", orgId)
            intent.putExtra("ContextTenantID", orgId)
            startActivity(intent)
            activity.finishAffinity()
        }
    }

    /**
     * Nothing is removed: each checked selection row is marked inactive and modified with a new
     * timestamp, all rows are written in one transaction, and then
     * ESAccountManager.updateSelectedOrgs is called.
     */
    private fun deleteSelectedOrgs() {
        val activity = lifecycleActivity ?: return
        val dao = ESApp.instance.daoSession.selectedTenantDao ?: return
        // checkedItems holds tenant IDs, so the rows are matched on TenantId, not on the row's own
        // key.
        val selectedTenants = dao.queryBuilder()
            .where(SelectedTenantDao.Properties.TenantId.`in`(checkedItems))
            .list()
        selectedTenants.forEach {
            it.isActive = false
            it.isModified = true
            it.updatedOn = Date()
        }
        dao.updateInTx(selectedTenants)

        //Update my org list
        ESAccountManager.updateSelectedOrgs(activity)

        adapter?.clearCheckedItems()

        // Finishing the mode runs onDestroyActionMode, which empties checkedItems and nulls
        // actionMode; loadData then drops the deactivated tenants because they no longer pass the
        // IsActive = true filter.
        actionMode?.finish()
        adapter?.exitMultiMode()
        loadData()
    }

    private fun isSelectedOrg(orgId: Long): Boolean {
        // With no selected organization this returns false for every ID.
        return selectedOrg?.id != null && selectedOrg?.id == orgId
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        inflater.inflate(R.menu.my_orgs, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.edit) {
            // If the host is not an AppCompatActivity the safe cast yields null, no mode starts,
            // and the item still counts as handled.
            lifecycleActivity?.apply {
                (this as? AppCompatActivity)?.startSupportActionMode(ActionModeCallback())
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private inner class ActionModeCallback : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // notifyDataSetChanged only schedules a rebind for the next layout pass, by which time
            // actionMode has been assigned, so rows bind with their checkboxes.
            adapter?.enterMultiMode()
            actionMode = mode
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Runs again on every invalidate, which rows call after each toggle, so the menu is
            // cleared before re-inflating to avoid duplicate items.
            menu.clear()
            lifecycleActivity?.menuInflater?.inflate(R.menu.my_orgs_context, menu)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            var handled = false

            // Only delete is handled; any other item returns false.
            when (item.itemId) {
                R.id.delete -> {
                    handled = true
                    deleteSelectedOrgs()
                }
            }

            return handled
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Called however the mode ends, whether by delete or by the user closing it;
            // exitMultiMode empties the ticks and rebinds rows without checkboxes.
            adapter?.exitMultiMode()
            actionMode = null
        }
    }

    private inner class ResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var item: GroupedListItem<Tenant?>? = null

        private var org: Tenant? = null

        private val check: CheckBox = itemView.findViewById(R.id.toggle)
        private val name: TextView = itemView.findViewById(R.id.name)

        private val icon: RoundedImageView = itemView.findViewById(R.id.icon)
        /**
         * Pixel size passed to withMaxSize on the icon URL.
         */
        private val iconSize: Int = resources.getDimension(R.dimen.myorgs_icon_size).roundToInt()
        private val backgroundTop: View = itemView.findViewById(R.id.backgroundTop)
        private val backgroundBottom: View = itemView.findViewById(R.id.backgroundBottom)
        private val divider: View = itemView.findViewById(R.id.divider)
        private val topPadding: View = itemView.findViewById(R.id.topPadding)

        /**
         * If the context reference has been cleared, bindResult returns without touching the
         * views.
         */
        private val ctxRef = WeakReference(context)

        init {
            itemView.setOnClickListener {
                // A row not yet bound, or bound to a null item, ignores clicks.
                org ?: return@setOnClickListener

                if(actionMode == null) {
                    selectOrg(org!!.id)
                } else {
                    // The selected organization cannot be ticked; a long toast naming it is shown
                    // instead.
                    if(!isSelectedOrg(org!!.id)) {
                        adapter?.toggleChecked(org!!.id)
                        // Reruns onPrepareActionMode so the action menu reflects the new
                        // selection.
                        actionMode?.invalidate()
                    } else {
                        lifecycleActivity?.apply {
                            toast(getString(R.string.MyOrgsCantDeleteSelected)
                                .replace("[orgName]", org!!.name), Toast.LENGTH_LONG)
                        }
                    }
                }
            }

            // Ticks the row first and then starts the mode; setChecked skips its own notify
            // because actionMode is still null, and the rebind from onCreateActionMode shows the
            // tick. Long-pressing the selected organization still starts the mode, with nothing
            // ticked.
            itemView.setOnLongClickListener {
                org ?: return@setOnLongClickListener false

                if(lifecycleActivity != null && actionMode == null) {
                    try {
                        adapter?.setChecked(org!!.id, true)

                        (lifecycleActivity as AppCompatActivity).startSupportActionMode(ActionModeCallback())

                        actionMode?.invalidate()
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to start multi-select mode")
                    }
                    true
                } else {
                    false
                }
            }
        }

        fun bindResult(newItem: GroupedListItem<Tenant?>) {
            val ctx = ctxRef.get() ?: return

            item = newItem

            org = newItem.item

            // After org is recorded as null the remaining views are not updated, and clicks on
            // this row are ignored.
            org ?: return

            Tools.setGroupedListItemViews(
                newItem.type,
                backgroundTop,
                backgroundBottom,
                divider,
                topPadding
            )

            // A blank URL, a null one, or the literal text "null" all count as having no icon.
            if (org!!.iconUrl.isNullOrBlank() || org!!.iconUrl == "null") {
                icon.makeInvisible()
            } else {
                icon.mutateBackground(true)
                icon.show()
                PicassoHttp.getInstance(ctx)
                    ?.load(org!!.iconUrl.withMaxSize(iconSize))
                    ?.into(icon)
            }
            name.showText(org!!.name)

            if(actionMode != null) {
                // In multi-select mode the tick mirrors checkedItems, but the selected
                // organization never shows a checkbox at all.
                check.isChecked = adapter?.isChecked(org!!.id) ?: false

                if (isSelectedOrg(org!!.id)) {
                    check.makeInvisible()
                } else {
                    check.show()
                    check.setColor(brandingColor)
                }
            } else {
                // Outside the mode the checkbox is hidden and unticked so a recycled row carries
                // no stale tick.
                check.hide()
                if(check.isChecked) {
                    check.isChecked = false
                }
            }
        }
    }

    private inner class ResultsAdapter : RecyclerView.Adapter<ResultHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.listitem_myorgs, parent, false)
            return ResultHolder(view)
        }

        override fun onBindViewHolder(holder: ResultHolder, position: Int) {
            holder.bindResult(listItems[position])
        }

        override fun getItemId(position: Int): Long {
            // Uses the tenant's ID; a row with a null item would throw here.
            return listItems[position].item!!.id
        }

        override fun getItemCount(): Int {
            return listItems.size
        }

        fun enterMultiMode() {
            notifyDataSetChanged()
        }

        fun exitMultiMode() {
            checkedItems.clear()
            notifyDataSetChanged()
        }

        /**
         * Ignores the selected organization and rebinds only while a mode is active. toggleChecked
         * adds an ID only when it is absent, e.g. toggleChecked(5) on [5] calls setChecked(5,
         * false) and leaves an empty list.
         */
        fun setChecked(orgId: Long, checked: Boolean) {
            if(isSelectedOrg(orgId)) {
                return
            }

            if(checked) {
                checkedItems.add(orgId)
            } else {
                checkedItems.remove(orgId)
            }

            if(actionMode != null) {
                notifyDataSetChanged()
            }
        }

        /**
         * Always false for the selected organization, even if its ID was somehow stored.
         */
        fun isChecked(orgId: Long): Boolean {
            if(isSelectedOrg(orgId)) {
                return false
            }

            return checkedItems.contains(orgId)
        }

        fun toggleChecked(orgId: Long) {
            setChecked(orgId, !checkedItems.contains(orgId))
        }

        fun clearCheckedItems() {
            // Unlike exitMultiMode, this does not notify the adapter; deleteSelectedOrgs follows
            // it with calls that rebind.
            checkedItems.clear()
        }
    }

}
