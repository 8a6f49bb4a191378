/*
 * Binds the activity_onboarding_confirm layout: an orgLogo image, orgName and subtext text views,
 * a changeOrg text view and an okButton, all under a RelativeLayout root. inflate builds the tree
 * and passes its root to bind. bind finds each child by ID and only then calls the private
 * constructor, so a returned binding has no null fields. If a view is missing, bind throws naming
 * its ID.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityOnboardingConfirmBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView changeOrg;

  @NonNull
  public final AppCompatButton okButton;

  @NonNull
  public final ImageView orgLogo;

  @NonNull
  public final TextView orgName;

  /**
   * Same object as rootView; bind sets both from the root view.
   */
  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final TextView subtext;

  private ActivityOnboardingConfirmBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView changeOrg, @NonNull AppCompatButton okButton, @NonNull ImageView orgLogo,
      @NonNull TextView orgName, @NonNull RelativeLayout rootLayout, @NonNull TextView subtext) {
    this.rootView = rootView;
    this.changeOrg = changeOrg;
    this.okButton = okButton;
    this.orgLogo = orgLogo;
    this.orgName = orgName;
    this.rootLayout = rootLayout;
    this.subtext = subtext;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets parent supply layout params, while
    // attachment happens once, below.
    View root = inflater.inflate(R.layout.activity_onboarding_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingConfirmBinding bind(@NonNull View rootView) {
    // id holds the ID of the lookup in progress, so the exception after the labeled block names
    // the first missing view in the order changeOrg, okButton, orgLogo, orgName, subtext.
    int id;
    missingId: {
      id = R.id.changeOrg;
      TextView changeOrg = rootView.findViewById(id);
      if (changeOrg == null) {
        break missingId;
      }

      id = R.id.okButton;
      AppCompatButton okButton = rootView.findViewById(id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.orgLogo;
      ImageView orgLogo = rootView.findViewById(id);
      if (orgLogo == null) {
        break missingId;
      }

      id = R.id.orgName;
      TextView orgName = rootView.findViewById(id);
      if (orgName == null) {
        break missingId;
      }

      // The root itself serves as rootLayout, so it needs no lookup or null check. The cast fails
      // with ClassCastException if the root is not a RelativeLayout.
      RelativeLayout rootLayout = (RelativeLayout) rootView;

      id = R.id.subtext;
      TextView subtext = rootView.findViewById(id);
      if (subtext == null) {
        break missingId;
      }

      return new ActivityOnboardingConfirmBinding((RelativeLayout) rootView, changeOrg, okButton,
          orgLogo, orgName, rootLayout, subtext);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
