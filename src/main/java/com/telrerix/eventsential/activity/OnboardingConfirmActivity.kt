/*
 * Shows the organization chosen during onboarding and asks the user to confirm it. onCreate loads
 * the tenant named by the TenantID extra, fills in its logo, name and message, and fades the views
 * in on a staged timeline. Confirming opens OrgLoaderActivity for the same tenant and closes the
 * onboarding screens; changing the organization returns to the previous screen.
 */
package com.telrerix.eventsential.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityOnboardingConfirmBinding
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

class OnboardingConfirmActivity : BaseActivity() {
    private lateinit var binding: ActivityOnboardingConfirmBinding
    /**
     * Kept from the intent so goNext can pass the same tenant on.
     */
    private var orgId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityOnboardingConfirmBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setUpStatusBar(Color.WHITE)

        orgId = intent.getLongExtra("TenantID", 0L)
        val tenant = ESApp.instance.daoSession.tenantDao.load(orgId)
        // With no matching tenant row, the screen closes before any view is filled in.
        if (tenant == null) {
            Timber.e("Unable to load organization, exiting.")
            finish()
            return
        }

        val orgLogoUrl = tenant.logoUrl
        // Skips blank URLs and the literal text "null", leaving the logo view without an image.
        if (!orgLogoUrl.isNullOrBlank() && orgLogoUrl != "null") {
            PicassoHttp.getInstance(this)
                ?.load(Extensions.withMaxSize(orgLogoUrl, Tools.getScreenWidth(this)))
                ?.into(binding.orgLogo)
        }

        binding.orgName.text = tenant.name
        // The string resource holds an [orgName] placeholder, replaced case-sensitively by the
        // tenant name.
        binding.subtext.text = getString(R.string.OnboardingConfirmMessage)
            .replace("[orgName]", tenant.name, false)

        ViewCompat.setBackgroundTintList(binding.okButton,
            ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this)))
        binding.okButton.setOnClickListener { goNext() }

        binding.changeOrg.setOnClickListener { goBack() }


        val orgLogoFade = ObjectAnimator.ofFloat(binding.orgLogo, View.ALPHA, 0.0f, 1.0f).apply {
            interpolator = FastOutSlowInInterpolator()
            duration = 500
        }
        val orgNameFade = ObjectAnimator.ofFloat(binding.orgName, View.ALPHA, 0.0f, 1.0f).apply {
            interpolator = FastOutSlowInInterpolator()
            duration = 1000
        }
        val subtextFade = ObjectAnimator.ofFloat(binding.subtext, View.ALPHA, 0.0f, 1.0f).apply {
            interpolator = FastOutSlowInInterpolator()
            duration = 1000
        }
        val okButtonFade = ObjectAnimator.ofFloat(binding.okButton, View.ALPHA, 0.0f, 1.0f).apply {
            interpolator = FastOutSlowInInterpolator()
            duration = 500
        }
        val changeOrgFade = ObjectAnimator.ofFloat(binding.changeOrg, View.ALPHA, 0.0f, 1.0f).apply {
            interpolator = FastOutSlowInInterpolator()
            duration = 1250
        }

        // Play them all at once but add delays in between each one.
        AnimatorSet().apply {
            // Timeline from the start of the set: the logo fades from 0 to 500 ms and the name
            // from 800 to 1800 ms. The subtext runs from 1200 to 2200 ms. The button follows the
            // subtext, from 2200 to 2700 ms, and the change link follows the button, from 2700 to
            // 3950 ms.
            play(orgLogoFade)
            play(orgNameFade).after(800L)
            play(subtextFade).after(1200L)
            play(okButtonFade).after(subtextFade)
            play(changeOrgFade).after(okButtonFade)
            start()
        }
    }

    private fun goNext() {
        val intent = Intent(this, OrgLoaderActivity::class.java)
        intent.putExtra("TenantID", orgId)
        startActivity(intent)
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so Back from the loader does not return to these onboarding screens.
        finishAffinity()
    }

    private fun goBack() {
        // Only closes this screen, returning to whatever launched it.
        finish()
    }
}
