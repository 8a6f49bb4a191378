/*
 * Finds the views of the profile edit layout by id and keeps them as final fields, so callers
 * reach them without searching again. Both inflate overloads load R.layout.activity_profile_edit
 * and hand its root to bind. bind checks each id in a fixed order. It either builds an instance
 * through the private constructor or throws NullPointerException naming the first id it could not
 * find. The avatar and toolbar fields hold nested bindings built from subviews, not the views
 * themselves.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

/**
 * An instance exists only after every required lookup succeeded, so each public field stays
 * non-null for the life of the object.
 */
public final class ActivityProfileEditBinding implements ViewBinding {
  /**
   * Holds the layout root, cast to RelativeLayout in bind; it is reached only through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Holds the object AvatarBinding.bind returned for the view with id avatar, not that view
   * itself.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final RelativeLayout avatarContainer;

  @NonNull
  public final LinearLayout avatarTextContainer;

  @NonNull
  public final TextView avatarTextValue;

  @NonNull
  public final ProgressBar avatarUploadProgressBar;

  @NonNull
  public final LinearLayout avatarUploadProgressContainer;

  @NonNull
  public final LinearLayout bioContainer;

  @NonNull
  public final TextView bioValue;

  /**
   * The camera and gallery fields are typed ImageButton, so bind's lookup throws
   * ClassCastException if the layout gives either id a view of an unrelated class.
   */
  @NonNull
  public final ImageButton camera;

  @NonNull
  public final TextView emailHelpText;

  @NonNull
  public final LinearLayout emailsContainer;

  @NonNull
  public final TextView emailsHeader;

  @NonNull
  public final LinearLayout firstNameContainer;

  @NonNull
  public final TextView firstNameValue;

  @NonNull
  public final ImageButton gallery;

  @NonNull
  public final LinearLayout lastNameContainer;

  @NonNull
  public final TextView lastNameValue;

  @NonNull
  public final LinearLayout organizationContainer;

  @NonNull
  public final TextView organizationValue;

  @NonNull
  public final LinearLayout phoneContainer;

  @NonNull
  public final TextView phoneValue;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final LinearLayout titleContainer;

  @NonNull
  public final TextView titleValue;

  /**
   * Holds the object ToolbarBinding.bind returned for the view with id toolbar; the other binding
   * classes use the same id and wrapper.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final LinearLayout websiteContainer;

  @NonNull
  public final TextView websiteValue;

  /**
   * Private, so bind is the only way to get an instance, and bind calls it only after all lookups
   * passed their null checks; arguments follow field order.
   */
  private ActivityProfileEditBinding(@NonNull RelativeLayout rootView, @NonNull AvatarBinding avatar,
      @NonNull RelativeLayout avatarContainer, @NonNull LinearLayout avatarTextContainer,
      @NonNull TextView avatarTextValue, @NonNull ProgressBar avatarUploadProgressBar,
      @NonNull LinearLayout avatarUploadProgressContainer, @NonNull LinearLayout bioContainer,
      @NonNull TextView bioValue, @NonNull ImageButton camera, @NonNull TextView emailHelpText,
      @NonNull LinearLayout emailsContainer, @NonNull TextView emailsHeader,
      @NonNull LinearLayout firstNameContainer, @NonNull TextView firstNameValue,
      @NonNull ImageButton gallery, @NonNull LinearLayout lastNameContainer,
      @NonNull TextView lastNameValue, @NonNull LinearLayout organizationContainer,
      @NonNull TextView organizationValue, @NonNull LinearLayout phoneContainer,
      @NonNull TextView phoneValue, @NonNull ScrollView scrollView,
      @NonNull LinearLayout titleContainer, @NonNull TextView titleValue,
      @NonNull ToolbarBinding toolbar, @NonNull LinearLayout websiteContainer,
      @NonNull TextView websiteValue) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.avatarContainer = avatarContainer;
    this.avatarTextContainer = avatarTextContainer;
    this.avatarTextValue = avatarTextValue;
    this.avatarUploadProgressBar = avatarUploadProgressBar;
    this.avatarUploadProgressContainer = avatarUploadProgressContainer;
    this.bioContainer = bioContainer;
    this.bioValue = bioValue;
    this.camera = camera;
    this.emailHelpText = emailHelpText;
    this.emailsContainer = emailsContainer;
    this.emailsHeader = emailsHeader;
    this.firstNameContainer = firstNameContainer;
    this.firstNameValue = firstNameValue;
    this.gallery = gallery;
    this.lastNameContainer = lastNameContainer;
    this.lastNameValue = lastNameValue;
    this.organizationContainer = organizationContainer;
    this.organizationValue = organizationValue;
    this.phoneContainer = phoneContainer;
    this.phoneValue = phoneValue;
    this.scrollView = scrollView;
    this.titleContainer = titleContainer;
    this.titleValue = titleValue;
    this.toolbar = toolbar;
    this.websiteContainer = websiteContainer;
    this.websiteValue = websiteValue;
  }

  /**
   * Narrows the View return type of ViewBinding to RelativeLayout, the type bind cast the root to.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a parent and is attached
   * nowhere; the caller has to attach it itself.
   */
  @NonNull
  public static ActivityProfileEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching, so root stays the inflated layout rather
    // than the parent, while a non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_profile_edit, parent, false);
    // With attachToParent true, parent must be non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so the views are found the same way whether or not the root
    // has a parent.
    return bind(root);
  }

  /**
   * The lookups and their null tests run in a fixed order, so if several views are absent the
   * error names only the first one in that order.
   */
  @NonNull
  public static ActivityProfileEditBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // The block ends in a return, so the lines after it run only when a break left the block.
    missingId: {
      id = R.id.avatar;
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      // The nested binding is built as soon as its view is found; if a later lookup fails, this
      // result is dropped along with the rest.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.avatarContainer;
      // findViewById searches rootView and its descendants, and its result is cast to the declared
      // local type, so a view of another class under this id throws ClassCastException instead of
      // yielding null.
      RelativeLayout avatarContainer = rootView.findViewById(id);
      if (avatarContainer == null) {
        break missingId;
      }

      id = R.id.avatarTextContainer;
      LinearLayout avatarTextContainer = rootView.findViewById(id);
      if (avatarTextContainer == null) {
        break missingId;
      }

      id = R.id.avatarTextValue;
      TextView avatarTextValue = rootView.findViewById(id);
      if (avatarTextValue == null) {
        break missingId;
      }

      id = R.id.avatarUploadProgressBar;
      ProgressBar avatarUploadProgressBar = rootView.findViewById(id);
      if (avatarUploadProgressBar == null) {
        break missingId;
      }

      id = R.id.avatarUploadProgressContainer;
      LinearLayout avatarUploadProgressContainer = rootView.findViewById(id);
      if (avatarUploadProgressContainer == null) {
        break missingId;
      }

      id = R.id.bioContainer;
      LinearLayout bioContainer = rootView.findViewById(id);
      if (bioContainer == null) {
        break missingId;
      }

      id = R.id.bioValue;
      TextView bioValue = rootView.findViewById(id);
      if (bioValue == null) {
        break missingId;
      }

      id = R.id.camera;
      ImageButton camera = rootView.findViewById(id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.emailHelpText;
      TextView emailHelpText = rootView.findViewById(id);
      if (emailHelpText == null) {
        break missingId;
      }

      id = R.id.emailsContainer;
      LinearLayout emailsContainer = rootView.findViewById(id);
      if (emailsContainer == null) {
        break missingId;
      }

      id = R.id.emailsHeader;
      TextView emailsHeader = rootView.findViewById(id);
      if (emailsHeader == null) {
        break missingId;
      }

      id = R.id.firstNameContainer;
      LinearLayout firstNameContainer = rootView.findViewById(id);
      if (firstNameContainer == null) {
        break missingId;
      }

      id = R.id.firstNameValue;
      TextView firstNameValue = rootView.findViewById(id);
      if (firstNameValue == null) {
        break missingId;
      }

      id = R.id.gallery;
      ImageButton gallery = rootView.findViewById(id);
      if (gallery == null) {
        break missingId;
      }

      id = R.id.lastNameContainer;
      LinearLayout lastNameContainer = rootView.findViewById(id);
      if (lastNameContainer == null) {
        break missingId;
      }

      id = R.id.lastNameValue;
      TextView lastNameValue = rootView.findViewById(id);
      if (lastNameValue == null) {
        break missingId;
      }

      id = R.id.organizationContainer;
      LinearLayout organizationContainer = rootView.findViewById(id);
      if (organizationContainer == null) {
        break missingId;
      }

      id = R.id.organizationValue;
      TextView organizationValue = rootView.findViewById(id);
      if (organizationValue == null) {
        break missingId;
      }

      id = R.id.phoneContainer;
      LinearLayout phoneContainer = rootView.findViewById(id);
      if (phoneContainer == null) {
        break missingId;
      }

      id = R.id.phoneValue;
      TextView phoneValue = rootView.findViewById(id);
      if (phoneValue == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.titleContainer;
      LinearLayout titleContainer = rootView.findViewById(id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.titleValue;
      TextView titleValue = rootView.findViewById(id);
      if (titleValue == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Kept as a plain View because it is only passed to ToolbarBinding.bind, which builds the
      // nested binding stored in the toolbar field.
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.websiteContainer;
      LinearLayout websiteContainer = rootView.findViewById(id);
      if (websiteContainer == null) {
        break missingId;
      }

      id = R.id.websiteValue;
      TextView websiteValue = rootView.findViewById(id);
      if (websiteValue == null) {
        break missingId;
      }

      // The cast assumes the root is a RelativeLayout; any other root type throws
      // ClassCastException here even though every child view was found.
      return new ActivityProfileEditBinding((RelativeLayout) rootView, binding_avatar,
          avatarContainer, avatarTextContainer, avatarTextValue, avatarUploadProgressBar,
          avatarUploadProgressContainer, bioContainer, bioValue, camera, emailHelpText,
          emailsContainer, emailsHeader, firstNameContainer, firstNameValue, gallery,
          lastNameContainer, lastNameValue, organizationContainer, organizationValue,
          phoneContainer, phoneValue, scrollView, titleContainer, titleValue, binding_toolbar,
          websiteContainer, websiteValue);
    }
    // id still holds the value set just before the failed lookup, and getResourceName turns it
    // into a package:type/entry name; a missing firstNameValue, for example, gives a message
    // ending in id/firstNameValue.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null is what keeps the @NonNull return type true for every
    // caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
