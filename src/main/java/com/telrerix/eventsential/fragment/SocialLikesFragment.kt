/*
 * Shows the profiles for a list of user IDs passed in the fragment arguments, and opens a profile
 * screen when a row is tapped. onCreate reads the IDs and onCreateView binds the list and
 * empty-state views. Each onResume reloads the matching profiles for the selected event from the
 * local DAO session into one shared list, which the adapter wraps. Each row's plain tag carries
 * the profile id, and the click listener reads it back to build the intent.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

class SocialLikesFragment : BaseFragment(){

	/**
	 * Backing list shared with the adapter. It is cleared and refilled in place, never replaced,
	 * so an existing adapter sees new rows after notifyDataSetChanged.
	 */
	private val profiles = ArrayList<EventUserProfile>()
	private var userIds = ArrayList<String>()

	private lateinit var listView: ListView
	private lateinit var noItems: TextView

	private var adapter: SocialProfileAdapter? = null

	private class ProfileViewHolder(
		var name: TextView,
		var title: TextView,
		var company: TextView,
		var avatar: AvatarLayout)


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(false)
		if (arguments != null) {
			// A missing "UserID" list falls back to empty, so loadProfiles then shows the
			// empty-state text.
			userIds = arguments?.getStringArrayList("UserID") ?: ArrayList<String>()
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val root = inflater.inflate(R.layout.fragment_likes, container, false)
		listView = root.findViewById(R.id.listView)
		noItems = root.findViewById(R.id.noItems)
		return root
	}
	
	override fun onResume() {
		super.onResume()
		// Reloading on every resume picks up changes made while another screen was on top, such as
		// after returning from a profile.
		loadProfiles()
	}
	
	private fun loadProfiles(){
		// If the fragment is detached or no event is selected, it returns before touching any
		// view, so the previous contents stay on screen.
		val lifecycleActivity = lifecycleActivity ?: return
		val selectedEvent = ESApp.instance.selectedEvent ?: return

		profiles.clear()
		profiles.addAll(Tools.locateEventUserProfilesList(
				ESApp.instance.daoSession,
				selectedEvent.id, userIds
		))
		if (profiles.size > 0) {
			// The adapter is built once, on the first non-empty load. Later loads only notify it,
			// because it already holds the same profiles list.
			if (adapter == null) {
				adapter = SocialProfileAdapter(lifecycleActivity, R.layout.listitem_directory_person, profiles)
				listView.adapter = adapter
			} else {
				adapter?.notifyDataSetChanged()
			}
			// The listener is set again on each non-empty load. It only opens a profile when the
			// row's plain tag is a String, and getView stores the profile id there.
			listView.setOnItemClickListener {_, view, _, _ ->
				val tag = view.tag
				if (tag is String) {
					val selectedUserId = tag
					openProfile(selectedUserId)
				}
			}
			
				noItems.hide()
				listView.show()
		} else {
			listView.hide()
				noItems.show()
		}
	}

	private fun openProfile(userId: String) {
		val selectedEvent = ESApp.instance.selectedEvent ?: return

			val intent = Intent(lifecycleActivity!!, SocialProfileActivity::class.java)
			// The selected event id is sent under both EventID and ContextEventID.
			intent.putExtra("UserID", userId)
			intent.putExtra("EventID", selectedEvent.id)
			intent.putExtra("ContextEventID", selectedEvent.id)
			startActivity(intent)
			
	}

	private inner class SocialProfileAdapter(private val ctx: Context, private val resource: Int, items: ArrayList<EventUserProfile>) :
			ArrayAdapter<EventUserProfile>(ctx, resource, items) {
		private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			
			var item: EventUserProfile?
			
			try {
				// Any failure reading the item, such as a stale position after the list was
				// cleared, yields an empty row instead of a crash.
				item = getItem(position)
			} catch (e: NullPointerException){
				Timber.e(e, "List item was null (position: " + position + ")")
				return LinearLayout(ctx)
			} catch (e: IndexOutOfBoundsException){
				Timber.e(e, "Index out of bounds")
				return LinearLayout(ctx)
			} catch (e: Exception) {
				Timber.e(e, "Unknown exception")
				return LinearLayout(ctx)
			}

			// Recycled rows must be LinearLayouts; anything else gets an empty row
			var rowLayout: LinearLayout
			
				if (convertView == null) {
					rowLayout = LinearLayout(ctx)
					// The item layout is inflated as a child of a fresh LinearLayout wrapper.
					// Recycled rows are therefore expected to be LinearLayouts.
					inflater.inflate(resource, rowLayout, true)
					
				} else {
					if (convertView is LinearLayout) {
						rowLayout = convertView
						
					} else {
						return LinearLayout(ctx)
					}
				}

			if (item == null) {
				return LinearLayout(ctx)
			}

			var name: TextView
			var title: TextView
			var company: TextView
			var avatar: AvatarLayout

			// The holder is stored under the R.id.viewHolder key so the plain tag stays free for
			// the profile id.
			if (rowLayout.getTag(R.id.viewHolder) != null) {
				val holder = rowLayout.getTag(R.id.viewHolder) as ProfileViewHolder
				name = holder.name
				title = holder.title
				company = holder.company
				avatar = holder.avatar
				
			} else {
				name = rowLayout.findViewById(R.id.name)
				title = rowLayout.findViewById(R.id.title)
				company = rowLayout.findViewById(R.id.company)
				avatar = rowLayout.findViewById(R.id.avatar)

				val holder = ProfileViewHolder(name, title, company, avatar)
				holder.name = name
				holder.title = title
				holder.company = company
				holder.avatar = avatar

				rowLayout.setTag(R.id.viewHolder, holder)
			}
			
			name.showText(item.profile.givenName + " " + item.profile.familyName)
			title.showText(item.profile.title)
			company.showText(item.profile.organization)

			// Besides the name parts, the avatar gets the branding color and a flag for whether
			// the profile's email hash is a favorite.
			avatar.setAvatar(
				item.profile.pictureUrl,
				item.profile.givenName,
				item.profile.familyName,
				-1,
				brandingColor,
				ESAccountManager.isFavoriteEmailHash(item.profile.emailHash)
			)

			rowLayout.tag = item.profile.id
			return rowLayout
		}
	}
}
