/*
 * Shows an error screen whose text depends on the "Error" string extra. Only
 * "FatalErrorTLSUnsupported" sets a title and body; any other value, or none, keeps the layout's
 * own text. The OK button, tinted with the dark product branding color, just finishes the
 * activity.
 */
package com.telrerix.eventsential.activity

import android.content.res.ColorStateList
import android.os.Bundle
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityErrorFatalBinding
import com.telrerix.eventsential.util.ProductBranding

class FatalErrorActivity : BaseActivity() {

    private lateinit var binding: ActivityErrorFatalBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityErrorFatalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val issue = intent.getStringExtra("Error")
        when (issue) {
            "FatalErrorTLSUnsupported" -> {
                binding.title.setText(R.string.FatalErrorTLSUnsupportedTitle)
                binding.body.setText(R.string.FatalErrorTLSUnsupportedBody)
            }
        }
        binding.okButton.setOnClickListener { finish() }
        ViewCompat.setBackgroundTintList(
            binding.okButton,
            ColorStateList.valueOf(
                ProductBranding.getProductBrandingColorDark(this)
            )
        )
    }

}
