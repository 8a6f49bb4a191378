package com.telrerix.eventsential.activity

import android.os.Bundle

import timber.log.Timber

/**
 * Parent class of activities that have an organization context (expect a context tenant ID).
 */
open class OrgBaseActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only logs the missing ContextTenantID; the activity keeps running without it.
        if (!intent.hasExtra("ContextTenantID")) {
            Timber.e("This is an organization-context activity, but no context tenant ID was supplied.")
        }
    }
}
