/*
 * Forwards each click to ProfileActivity.handleClick, passing along the progress bar, text view,
 * button, activity and identity source captured at construction, so a single listener instance
 * carries everything the static handler needs.
 */
package com.telrerix.eventsential.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.telrerix.eventsential.greendao.IdentitySource;

public final class ProfileActivityClickListener implements View.OnClickListener {
  public final AppCompatButton button;

  public final ProfileActivity activity;

  public final IdentitySource identitySource;

  public final ProgressBar progressBar;

  public final TextView textView;

  public ProfileActivityClickListener(ProgressBar progressBar, TextView textView,
      AppCompatButton button, ProfileActivity activity, IdentitySource identitySource) {
    this.progressBar = progressBar;
    this.textView = textView;
    this.button = button;
    this.activity = activity;
    this.identitySource = identitySource;
  }

  @Override
  public final void onClick(View view) {
    // The clicked view goes last, after the fields that were fixed at construction and cannot be
    // reassigned because they are final.
    ProfileActivity.handleClick(progressBar, textView, button, activity, identitySource, view);
  }
}
