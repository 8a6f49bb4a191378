/*
 * Binds the profile_account_link_card layout: a RelativeLayout root holding a title, body and
 * profiles text, set-up, unlink and dismiss buttons, a progress spinner and a warning icon as
 * typed fields. The inflate overloads build the tree and end in bind, which looks up eight ids in
 * a fixed order. bind returns a binding only when every lookup succeeds; otherwise it throws with
 * the resource name of the first id that failed. Instances keep only the view references given to
 * the private constructor.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ProfileAccountLinkCardBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView accountLinkBody;

  @NonNull
  public final AppCompatButton accountLinkDismiss;

  @NonNull
  public final TextView accountLinkProfiles;

  @NonNull
  public final AppCompatButton accountLinkSetUp;

  @NonNull
  public final ProgressBar accountLinkSpinner;

  @NonNull
  public final TextView accountLinkTitle;

  @NonNull
  public final AppCompatButton accountLinkUnlink;

  @NonNull
  public final ImageView accountLinkWarning;

  private ProfileAccountLinkCardBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView accountLinkBody, @NonNull AppCompatButton accountLinkDismiss,
      @NonNull TextView accountLinkProfiles, @NonNull AppCompatButton accountLinkSetUp,
      @NonNull ProgressBar accountLinkSpinner, @NonNull TextView accountLinkTitle,
      @NonNull AppCompatButton accountLinkUnlink, @NonNull ImageView accountLinkWarning) {
    this.rootView = rootView;
    this.accountLinkBody = accountLinkBody;
    this.accountLinkDismiss = accountLinkDismiss;
    this.accountLinkProfiles = accountLinkProfiles;
    this.accountLinkSetUp = accountLinkSetUp;
    this.accountLinkSpinner = accountLinkSpinner;
    this.accountLinkTitle = accountLinkTitle;
    this.accountLinkUnlink = accountLinkUnlink;
    this.accountLinkWarning = accountLinkWarning;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileAccountLinkCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach, so the caller adds the returned root wherever
    // it is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileAccountLinkCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; when attachToParent is true, addView is called on parent, which
    // must then be non-null.
    View root = inflater.inflate(R.layout.profile_account_link_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileAccountLinkCardBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run from accountLinkBody through accountLinkWarning, and each break goes to the
    // throw with id left on the failed lookup; if accountLinkSetUp and accountLinkUnlink are both
    // missing, the message names accountLinkSetUp.
    missingId: {
      id = R.id.accountLinkBody;
      TextView accountLinkBody = (TextView) rootView.findViewById(id);
      if (accountLinkBody == null) {
        break missingId;
      }

      id = R.id.accountLinkDismiss;
      // The cast expects AppCompatButton; a view of another type under this id raises
      // ClassCastException, not the missing-view error.
      AppCompatButton accountLinkDismiss = (AppCompatButton) rootView.findViewById(id);
      if (accountLinkDismiss == null) {
        break missingId;
      }

      id = R.id.accountLinkProfiles;
      TextView accountLinkProfiles = (TextView) rootView.findViewById(id);
      if (accountLinkProfiles == null) {
        break missingId;
      }

      id = R.id.accountLinkSetUp;
      AppCompatButton accountLinkSetUp = (AppCompatButton) rootView.findViewById(id);
      if (accountLinkSetUp == null) {
        break missingId;
      }

      id = R.id.accountLinkSpinner;
      // The spinner is a ProgressBar and is checked like the other views, so every binding built
      // here has a non-null spinner.
      ProgressBar accountLinkSpinner = (ProgressBar) rootView.findViewById(id);
      if (accountLinkSpinner == null) {
        break missingId;
      }

      id = R.id.accountLinkTitle;
      TextView accountLinkTitle = (TextView) rootView.findViewById(id);
      if (accountLinkTitle == null) {
        break missingId;
      }

      id = R.id.accountLinkUnlink;
      AppCompatButton accountLinkUnlink = (AppCompatButton) rootView.findViewById(id);
      if (accountLinkUnlink == null) {
        break missingId;
      }

      id = R.id.accountLinkWarning;
      ImageView accountLinkWarning = (ImageView) rootView.findViewById(id);
      if (accountLinkWarning == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed, so every public field of the binding is
      // non-null.
      return new ProfileAccountLinkCardBinding((RelativeLayout) rootView, accountLinkBody,
          accountLinkDismiss, accountLinkProfiles, accountLinkSetUp, accountLinkSpinner,
          accountLinkTitle, accountLinkUnlink, accountLinkWarning);
    }
    // getResourceName turns the numeric id into its full resource name for the message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
