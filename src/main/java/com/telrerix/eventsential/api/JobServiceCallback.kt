package com.telrerix.eventsential.api

import android.app.job.JobParameters

/**
 * Tells PeriodicUpdateJob how its update work ended, so it can report the job finished.
 */
interface JobServiceCallback {
    fun onSuccess(params: JobParameters)
    fun onFailure(params: JobParameters)
}
