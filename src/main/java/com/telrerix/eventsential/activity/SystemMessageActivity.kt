/*
 * Displays a modal system message chosen by the MessageType intent extra, filling the title, body
 * and button tint from resources for each known type. The OK button, the close button and the back
 * key all route through dismiss(). For the protected-events prompt, dismiss() also records false
 * for the setting that controls whether that prompt should be shown.
 */
package com.telrerix.eventsential.activity

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle

import androidx.core.view.ViewCompat

import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivitySystemMessageBinding
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.SettingsManager

import timber.log.Timber

class SystemMessageActivity: BaseActivity() {

    private var messageType: String? = null

    private lateinit var binding: ActivitySystemMessageBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySystemMessageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The status bar is set to black regardless of branding.
        setUpStatusBar(Color.BLACK)

        messageType = intent.getStringExtra("MessageType")

        binding.modal.okButton.setOnClickListener({
            dismiss()
        })
        binding.modal.header.close.setOnClickListener({
            dismiss()
        })

        // A missing or empty type logs an error and ends the activity. The click listeners above
        // are already attached, but the screen closes immediately.
        if (messageType.isNullOrEmpty()) {
            Timber.e("Unable to display system message: no messageType specified.")
            finish()
            return
        }
        // ES2ProtectedEventsPrompt is the only recognized type; any other value is logged and the
        // activity finishes. A new message type needs a branch here and, if it has side effects on
        // closing, one in dismiss().
        if (messageType == "ES2ProtectedEventsPrompt") {
            binding.modal.rider.hide()
            binding.modal.title.setText(R.string.RestrictedEventsUpgradePromptTitle)
            binding.modal.body.setText(R.string.RestrictedEventsUpgradePromptBody)
            // Tints the OK button with the dark product branding color.
            ViewCompat.setBackgroundTintList(binding.modal.okButton, ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this)))
        } else {
            Timber.e("Unable to display system message: unrecognized messageType.")
            finish()
            return
        }
    }

    /**
     * Shared by OK, close and back, so the setting is written whichever way the user leaves the
     * prompt.
     */
    private fun dismiss() {
        if (messageType == "ES2ProtectedEventsPrompt") {
            SettingsManager.setShouldShowES2ProtectedEventsPrompt(this, false)
            finish()
        } else {
            finish()
        }
    }

    /**
     * Overridden without calling super, so the back key never skips dismiss().
     */
    override fun onBackPressed() {
        dismiss()
    }
}
