/*
 * Hosts AppointmentDetailFragment in a generic fragment stub layout and passes the appointment id
 * from its intent as a fragment argument. The activity closes itself when the inherited
 * contextInvalid check is true at creation or on resume, when an edit screen returns a deleted
 * result, or when the toolbar home button is pressed.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.AppointmentDetailFragment
import com.telrerix.eventsential.model.Constants

class AppointmentDetailActivity : EventBaseActivity() {

	private var appointmentId: Long = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_fragmentstub)
		// The layout is set before this check, so the activity can close before any toolbar or
		// fragment setup happens.
		if (contextInvalid) {
			finish()
			return
		}

		appointmentId = intent.getLongExtra("AppointmentID", 0)

		setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)?.setDisplayShowTitleEnabled(false)

		val appointmentDetailFragment = AppointmentDetailFragment()
		//Pass the appointment ID to the fragment
		appointmentDetailFragment.arguments = Bundle().apply {
			putLong("AppointmentID", appointmentId)
		}
		// replace puts the fragment in the stub under a fixed tag, so later lookups can find it by
		// that name.
		supportFragmentManager.beginTransaction()
				.replace(
						R.id.fragmentStub,
						appointmentDetailFragment,
						"AppointmentDetailFragment"
				).commit()
	}

	override fun onResume() {
		super.onResume()
		if (contextInvalid) {
			finish()
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Once the appointment has been deleted there is nothing left to show, so the detail
		// screen closes.
		if (requestCode == Constants.REQUEST_CODE_EDIT && resultCode == Constants.RESULT_CODE_DELETED) {
			finish()
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		val i = item.itemId
		if (i == android.R.id.home) {
			finish()
			return true
		}
		return super.onOptionsItemSelected(item)
	}
}
