/*
 * Hands each scheduled run to ESApp.handlePeriodicUpdateJob and keeps the job alive until its
 * callback reports the result through jobFinished.
 */
package com.telrerix.eventsential.api

import android.app.job.JobParameters
import android.app.job.JobService
import com.telrerix.eventsential.ESApp
import timber.log.Timber

class PeriodicUpdateJob : JobService() {

	override fun onStartJob(params: JobParameters?): Boolean {
		Timber.d("PeriodicUpdateJob started")

		ESApp.getInstance().handlePeriodicUpdateJob(params, object : JobServiceCallback{
			override fun onSuccess(params: JobParameters) {
				Timber.d("Notified system that PeriodicUpdateJob has completed with status: success")
				// The second argument asks for a reschedule: false on success, true on failure so
				// the scheduler retries later.
				jobFinished(params, false)
			}

			override fun onFailure(params: JobParameters) {
				Timber.d("Notified system that PeriodicUpdateJob has completed with status: failure")
				jobFinished(params, true)
			}
		})

		return true // Answers the question: "Is there still work going on?"
	}

	override fun onStopJob(params: JobParameters?): Boolean {
		Timber.w("PeriodicUpdateJob has been terminated by the system.")
		// Returning true asks the scheduler to run the job again after this stop.
		return true
	}

}
