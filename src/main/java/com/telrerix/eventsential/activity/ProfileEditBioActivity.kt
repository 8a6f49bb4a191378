/*
 * Lets the user edit their profile bio and hands the edited text back to the calling screen as an
 * activity result. onCreate loads the saved bio into the text field and adds a watcher that keeps
 * dataHasChanged true only while the text differs from the loaded value. The toolbar's save and
 * home items read that flag. Save returns RESULT_OK with the text under "Bio" when it changed, and
 * RESULT_CANCELED otherwise. Home with unsaved edits asks for confirmation in a yes/no dialog
 * before closing.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.util.ProductBranding

import timber.log.Timber

class ProfileEditBioActivity : BaseActivity() {

    private lateinit var bio: EditText
    /**
     * Holds the bio as loaded, used as the baseline for every comparison, and stays null when the
     * profile has no bio.
     */
    private var bioInitialState: CharSequence? = null

    /**
     * Written only by the text watcher, so it stays false until the user edits.
     */
    private var dataHasChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_edit_bio)

        setUpActionBar(
            findViewById<Toolbar>(R.id.toolbar),
            ProductBranding.getProductBrandingColor(this),
            true
        )

        val profile = ESAccountManager.getMyProfile(this)
        if (profile == null) {
            Timber.e("Profile not found; finishing activity")
            finish()
            return
        }

        bioInitialState = profile.bio

        bio = findViewById(R.id.bio)
        // The text is filled in before the watcher is added, so filling the field does not mark
        // the data as changed.
        bio.setText(bioInitialState)
        bio.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A blank bio counts as unchanged when the original was blank or missing
                dataHasChanged = if (s.isBlank() && bioInitialState.isNullOrBlank()) {
                    false
                } else {
                    // For example, with "Hi" loaded, typing "Hi!" sets the flag and deleting the
                    // "!" clears it again; with no bio loaded, any non-blank text counts as a
                    // change.
                    s.toString() != bioInitialState?.toString()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
    }

    private fun displayCancelPrompt() {
        // Without edits there is nothing to lose, so the activity closes at once as cancelled and
        // no dialog is shown.
        if (dataHasChanged == false) {
            cancel()
            return
        }

        val dialog = MultiButtonDialogFragment.newInstance()

        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString(
            "title",
            getString(android.R.string.cancel)
        )
        args.putString(
            "message",
            getString(R.string.DialogMessageConfirmCancelUnsavedChanges)
        )
        args.putString(
            "yesButtonText",
            getString(R.string.Yes)
        )
        args.putString(
            "noButtonText",
            getString(R.string.No)
        )
        dialog.setArguments(args)

        dialog.setListener(object : MultiButtonDialogFragmentListener {
            // Yes discards the edits by dismissing the dialog through its tag and finishing
            // without setting a result.
            override fun onPositiveActionSelected() {
                try {
                    (supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?)?.dismiss()
                } catch (ignored: Exception) {
                    Timber.w("Could not close dialog fragment")
                }

                finish()
            }

            override fun onNeutralActionSelected() {}

            // No only closes the dialog and leaves the activity open for more editing.
            override fun onNegativeActionSelected() {
                try {
                    (supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?)?.dismiss()
                } catch (ignored: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }
        })

        // This tag must match the one both listener methods use to find the dialog.
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    private fun cancel() {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.profile_edit, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (dataHasChanged) {
                displayCancelPrompt()
            } else {
                cancel()
            }
            return true
        }

        if (item.itemId == R.id.save) {
            if (dataHasChanged) {
                val intent = Intent()
                // The text can be blank, for example after the user clears a bio that was not
                // blank.
                intent.putExtra("Bio", bio.text.toString())
                setResult(RESULT_OK, intent)
                finish()
            } else {
                // Saving without changes reports cancellation, so the caller has nothing to apply.
                cancel()
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
