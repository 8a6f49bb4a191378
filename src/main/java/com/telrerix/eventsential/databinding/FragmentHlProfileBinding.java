/*
 * Wraps the profile layout's view tree in one object whose final fields hold each required child
 * view, so callers reach them without their own lookups. Either inflate overload expands
 * R.layout.fragment_hl_profile and passes the root to bind, which finds each child by id in a
 * fixed order and then calls the private constructor. bind can also be called directly on a root
 * inflated elsewhere. A missing child stops bind with a NullPointerException naming that id, so a
 * returned binding never holds a null field.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class FragmentHlProfileBinding implements ViewBinding {
  /**
   * The tree's root is kept private and reached through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final View addressDivider;

  @NonNull
  public final RelativeLayout addressRow;

  /**
   * Holds a nested AvatarBinding rather than a view: bind finds the view with id avatar and passes
   * it to AvatarBinding.bind, so the fields reachable here depend on that class.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final TextView bio;

  @NonNull
  public final TextView bioHeader;

  @NonNull
  public final TextView companyName;

  @NonNull
  public final LinearLayout contactInfoContainer;

  @NonNull
  public final TextView contactInfoHeader;

  @NonNull
  public final LinearLayout demographicsContainer;

  @NonNull
  public final TextView education;

  @NonNull
  public final TextView educationHeader;

  @NonNull
  public final LinearLayout emailContainer;

  @NonNull
  public final TextView jobHistory;

  @NonNull
  public final TextView jobHistoryHeader;

  @NonNull
  public final TextView jobTitle;

  @NonNull
  public final TextView loginPrompt;

  @NonNull
  public final TextView name;

  @NonNull
  public final LinearLayout outerContainer;

  @NonNull
  public final LinearLayout phoneContainer;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView website;

  @NonNull
  public final View websiteDivider;

  @NonNull
  public final RelativeLayout websiteRow;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each argument arrives
   * non-null. The parameter order must match the argument order in bind's single constructor call.
   */
  private FragmentHlProfileBinding(@NonNull RelativeLayout rootView, @NonNull TextView address,
      @NonNull View addressDivider, @NonNull RelativeLayout addressRow,
      @NonNull AvatarBinding avatar, @NonNull TextView bio, @NonNull TextView bioHeader,
      @NonNull TextView companyName, @NonNull LinearLayout contactInfoContainer,
      @NonNull TextView contactInfoHeader, @NonNull LinearLayout demographicsContainer,
      @NonNull TextView education, @NonNull TextView educationHeader,
      @NonNull LinearLayout emailContainer, @NonNull TextView jobHistory,
      @NonNull TextView jobHistoryHeader, @NonNull TextView jobTitle, @NonNull TextView loginPrompt,
      @NonNull TextView name, @NonNull LinearLayout outerContainer,
      @NonNull LinearLayout phoneContainer, @NonNull ScrollView scrollView, @NonNull TextView website,
      @NonNull View websiteDivider, @NonNull RelativeLayout websiteRow) {
    this.rootView = rootView;
    this.address = address;
    this.addressDivider = addressDivider;
    this.addressRow = addressRow;
    this.avatar = avatar;
    this.bio = bio;
    this.bioHeader = bioHeader;
    this.companyName = companyName;
    this.contactInfoContainer = contactInfoContainer;
    this.contactInfoHeader = contactInfoHeader;
    this.demographicsContainer = demographicsContainer;
    this.education = education;
    this.educationHeader = educationHeader;
    this.emailContainer = emailContainer;
    this.jobHistory = jobHistory;
    this.jobHistoryHeader = jobHistoryHeader;
    this.jobTitle = jobTitle;
    this.loginPrompt = loginPrompt;
    this.name = name;
    this.outerContainer = outerContainer;
    this.phoneContainer = phoneContainer;
    this.scrollView = scrollView;
    this.website = website;
    this.websiteDivider = websiteDivider;
    this.websiteRow = websiteRow;
  }

  /**
   * Returns the object passed to bind as rootView, typed as RelativeLayout by the cast done there.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is attached
   * nowhere; the caller must add it.
   */
  @NonNull
  public static FragmentHlProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHlProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params suited to parent without
    // attaching. The returned view is therefore the layout root rather than parent, and addView
    // below does any attaching.
    View root = inflater.inflate(R.layout.fragment_hl_profile, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks each required id in declaration order and keeps the id under check in id, so a miss can
   * be named. For example, if address and addressDivider are found but addressRow is not, id still
   * holds R.id.addressRow when the block is left.
   */
  @NonNull
  public static FragmentHlProfileBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.address;
      TextView address = rootView.findViewById(id);
      if (address == null) {
        break missingId;
      }

      id = R.id.addressDivider;
      View addressDivider = rootView.findViewById(id);
      if (addressDivider == null) {
        break missingId;
      }

      id = R.id.addressRow;
      RelativeLayout addressRow = rootView.findViewById(id);
      if (addressRow == null) {
        break missingId;
      }

      id = R.id.avatar;
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      // The nested binding is created only after the avatar view is confirmed present, so
      // AvatarBinding.bind is never handed null from here.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.bio;
      TextView bio = rootView.findViewById(id);
      if (bio == null) {
        break missingId;
      }

      id = R.id.bioHeader;
      TextView bioHeader = rootView.findViewById(id);
      if (bioHeader == null) {
        break missingId;
      }

      id = R.id.companyName;
      TextView companyName = rootView.findViewById(id);
      if (companyName == null) {
        break missingId;
      }

      id = R.id.contactInfoContainer;
      LinearLayout contactInfoContainer = rootView.findViewById(id);
      if (contactInfoContainer == null) {
        break missingId;
      }

      id = R.id.contactInfoHeader;
      TextView contactInfoHeader = rootView.findViewById(id);
      if (contactInfoHeader == null) {
        break missingId;
      }

      id = R.id.demographicsContainer;
      LinearLayout demographicsContainer = rootView.findViewById(id);
      if (demographicsContainer == null) {
        break missingId;
      }

      id = R.id.education;
      TextView education = rootView.findViewById(id);
      if (education == null) {
        break missingId;
      }

      id = R.id.educationHeader;
      TextView educationHeader = rootView.findViewById(id);
      if (educationHeader == null) {
        break missingId;
      }

      id = R.id.emailContainer;
      LinearLayout emailContainer = rootView.findViewById(id);
      if (emailContainer == null) {
        break missingId;
      }

      id = R.id.jobHistory;
      TextView jobHistory = rootView.findViewById(id);
      if (jobHistory == null) {
        break missingId;
      }

      id = R.id.jobHistoryHeader;
      TextView jobHistoryHeader = rootView.findViewById(id);
      if (jobHistoryHeader == null) {
        break missingId;
      }

      id = R.id.jobTitle;
      TextView jobTitle = rootView.findViewById(id);
      if (jobTitle == null) {
        break missingId;
      }

      id = R.id.loginPrompt;
      TextView loginPrompt = rootView.findViewById(id);
      if (loginPrompt == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.outerContainer;
      LinearLayout outerContainer = rootView.findViewById(id);
      if (outerContainer == null) {
        break missingId;
      }

      id = R.id.phoneContainer;
      LinearLayout phoneContainer = rootView.findViewById(id);
      if (phoneContainer == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.website;
      TextView website = rootView.findViewById(id);
      if (website == null) {
        break missingId;
      }

      id = R.id.websiteDivider;
      View websiteDivider = rootView.findViewById(id);
      if (websiteDivider == null) {
        break missingId;
      }

      id = R.id.websiteRow;
      RelativeLayout websiteRow = rootView.findViewById(id);
      if (websiteRow == null) {
        break missingId;
      }

      // Reached only when every lookup above succeeded. rootView is cast here and not earlier, so
      // a root that is not a RelativeLayout passes all lookups and then fails with a
      // ClassCastException.
      return new FragmentHlProfileBinding((RelativeLayout) rootView, address, addressDivider,
          addressRow, binding_avatar, bio, bioHeader, companyName, contactInfoContainer,
          contactInfoHeader, demographicsContainer, education, educationHeader, emailContainer,
          jobHistory, jobHistoryHeader, jobTitle, loginPrompt, name, outerContainer,
          phoneContainer, scrollView, website, websiteDivider, websiteRow);
    }
    // Only reached by a break, so id holds the first missing id. getResourceName turns it into its
    // package:type/entry name, for example one ending in id/addressRow, so the message says which
    // view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
