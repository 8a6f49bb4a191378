/*
 * Lists the users whose MutedUser record is active, sorted by name. Tapping a row shows a
 * confirmation dialog, and confirming unmutes that user through ESAccountManager and reloads the
 * list. Each onResume refills one backing ArrayList that the adapter shares, so the adapter is
 * created once and later only notified. Each row stores its user ID as a view tag under
 * R.id.userId, and the click listener reads it back.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.MutedUser
import com.telrerix.eventsential.greendao.dao.MutedUserDao
import com.telrerix.eventsential.util.ProductBranding

class MutedUsersActivity : BaseActivity() {

    private lateinit var listView: ListView

    /**
     * This same instance is handed to the adapter, so it must be changed in place, never
     * reassigned.
     */
    private val mutedUsers = ArrayList<MutedUser>()

    private var adapter: MutedUsersAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mutedusers)

        val brandingColor = ProductBranding.getProductBrandingColor(this)

        setUpActionBar(findViewById(R.id.toolbar), brandingColor, false)

        listView = findViewById(R.id.listView)

        // Reads the ID that getView stored on the row, so the tag key here must match the one used
        // there.
        listView.setOnItemClickListener { _, view, _, _ ->
            displayUnmutePrompt(view.getTag(R.id.userId) as String)
        }
    }

    override fun onResume() {
        super.onResume()
        setUpView()
    }

    private fun setUpView() {

        //Get all users who have been muted.
        val mutedUsers = ESApp.getInstance().daoSession.mutedUserDao.queryBuilder().where(MutedUserDao.Properties.IsActive.eq(true)).orderAsc(MutedUserDao.Properties.Name).list()

        // The local query result shadows the field, so the field is named explicitly. Clearing and
        // refilling it keeps the instance the adapter already holds.
        this@MutedUsersActivity.mutedUsers.clear()
        this@MutedUsersActivity.mutedUsers.addAll(mutedUsers)

        // The first call builds and attaches the adapter; later calls only tell it the shared list
        // changed.
        if (adapter == null) {
            adapter = MutedUsersAdapter(this, R.layout.listitem_muted_user, this@MutedUsersActivity.mutedUsers)
            listView.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun displayUnmutePrompt(userId: String) {

        //Display a yes/no dialog.
        val dialogFragment = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", getString(R.string.SocialProfileUnmuteDialogTitle))
        args.putString("message", getString(R.string.SocialProfileUnmuteDialogMessage))
        args.putString("yesButtonText", getString(R.string.SocialProfileUnmuteDialogYesButton))
        args.putString("noButtonText", getString(android.R.string.cancel))
        dialogFragment.setArguments(args)
        // Only the positive button does anything; the other two leave the user muted. The userId
        // is captured by this listener.
        dialogFragment.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                unmuteUser(userId)
            }

            override fun onNegativeActionSelected() {}

            override fun onNeutralActionSelected() {}
        })

        dialogFragment.show(supportFragmentManager, "YesNoDialogFragment")
    }

    private fun unmuteUser(userId: String) {

        //Set the muted flag for the user to false.
        ESAccountManager.setIsMuted(userId, null, false)

        // Re-queries at once; the row disappears only if the stored record no longer has IsActive
        // set to true by this point.
        setUpView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Binds each MutedUser to a row inflated inside a FrameLayout wrapper and tags that row with
     * the user's ID for the click handler.
     */
    private inner class MutedUsersAdapter(private val ctx: Context, private val resource: Int, items: ArrayList<MutedUser>) : ArrayAdapter<MutedUser>(ctx, resource, items) {

        private val inflater: LayoutInflater

        init {
            this.inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // Get the data item for this position
            val mutedUser = getItem(position) ?: return View(context)

            val layoutView: View

            if (convertView == null) {

                // Inflating into a parent with attachToRoot true makes the row's layout params
                // resolve against a real ViewGroup; the wrapper is what gets returned.
                layoutView = FrameLayout(ctx)       //Create a dummy layout node to get a FrameLayout to pass to the view.
                //to get the layout params set properly for the listview
                inflater.inflate(resource, layoutView as FrameLayout, true)

            } else {
                // A recycled row is expected to be a wrapper built in the branch above.
                layoutView = convertView as FrameLayout
            }

            //Set content
            (layoutView.findViewById<View>(R.id.name) as TextView).text = mutedUser.name

            //Set the user ID in the view tag.
            layoutView.setTag(R.id.userId, mutedUser.userId)

            return layoutView
        }
    }

}
