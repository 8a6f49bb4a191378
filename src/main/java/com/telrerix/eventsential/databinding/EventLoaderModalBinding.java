/*
 * Gives typed access to the views of the event_loader_modal layout, so callers need not look each
 * one up themselves. Either inflate overload builds the view tree and hands its root to bind. Bind
 * looks up every required child by id, wraps the avatar and toolbar views in their own bindings,
 * and passes everything to the private constructor. Because bind is the only caller of the
 * constructor, each instance holds a full set of non-null views. A layout lacking any of them
 * fails with a NullPointerException naming the missing id, instead of yielding a partial binding.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.EnhancedSwitch;

/**
 * Every field is final and set once in the constructor, so a binding stays tied to the single view
 * tree it was built from.
 */
public final class EventLoaderModalBinding implements ViewBinding {
  /**
   * Root of the bound tree; it is kept private and exposed through getRoot, whose RelativeLayout
   * return type lets callers use it without a cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * This is a nested binding rather than a raw view: bind finds the view with id avatar and passes
   * it to AvatarBinding.bind, so its children are reached through this object.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final TextView body;

  @NonNull
  public final AppCompatButton continueButton;

  @NonNull
  public final EnhancedSwitch directorySwitch;

  @NonNull
  public final TextView email;

  @NonNull
  public final TextView loadingLabel;

  @NonNull
  public final RelativeLayout loggedInSocialOnContainer;

  @NonNull
  public final ImageView loggedOutSocialOnCheckbox1;

  @NonNull
  public final ImageView loggedOutSocialOnCheckbox2;

  @NonNull
  public final ImageView loggedOutSocialOnCheckbox3;

  @NonNull
  public final RelativeLayout loggedOutSocialOnContainer;

  @NonNull
  public final TextView loggedOutSocialOnText1;

  @NonNull
  public final TextView loggedOutSocialOnText2;

  @NonNull
  public final EnhancedSwitch messagingSwitch;

  @NonNull
  public final TextView name;

  @NonNull
  public final LinearLayout profileProgressDirectoryContainer;

  @NonNull
  public final LinearLayout profileProgressShowEmailContainer;

  @NonNull
  public final LinearLayout profileProgressSocialContainer;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final AppCompatButton retryButton;

  @NonNull
  public final EnhancedSwitch showEmailSwitch;

  @NonNull
  public final ImageView socialParticipationCheckbox;

  @NonNull
  public final TextView tagline;

  /**
   * Built the same way as avatar, from the view with id toolbar passed to ToolbarBinding.bind.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final RelativeLayout userProfile;

  /**
   * Private so that bind is the only way to create an instance; bind reaches this call only after
   * every lookup has succeeded, and each argument is stored as is.
   */
  private EventLoaderModalBinding(@NonNull RelativeLayout rootView, @NonNull AvatarBinding avatar,
      @NonNull TextView body, @NonNull AppCompatButton continueButton,
      @NonNull EnhancedSwitch directorySwitch, @NonNull TextView email,
      @NonNull TextView loadingLabel, @NonNull RelativeLayout loggedInSocialOnContainer,
      @NonNull ImageView loggedOutSocialOnCheckbox1, @NonNull ImageView loggedOutSocialOnCheckbox2,
      @NonNull ImageView loggedOutSocialOnCheckbox3,
      @NonNull RelativeLayout loggedOutSocialOnContainer,
      @NonNull TextView loggedOutSocialOnText1, @NonNull TextView loggedOutSocialOnText2,
      @NonNull EnhancedSwitch messagingSwitch, @NonNull TextView name,
      @NonNull LinearLayout profileProgressDirectoryContainer,
      @NonNull LinearLayout profileProgressShowEmailContainer,
      @NonNull LinearLayout profileProgressSocialContainer, @NonNull ProgressBar progress,
      @NonNull AppCompatButton retryButton, @NonNull EnhancedSwitch showEmailSwitch,
      @NonNull ImageView socialParticipationCheckbox, @NonNull TextView tagline,
      @NonNull ToolbarBinding toolbar, @NonNull RelativeLayout userProfile) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.body = body;
    this.continueButton = continueButton;
    this.directorySwitch = directorySwitch;
    this.email = email;
    this.loadingLabel = loadingLabel;
    this.loggedInSocialOnContainer = loggedInSocialOnContainer;
    this.loggedOutSocialOnCheckbox1 = loggedOutSocialOnCheckbox1;
    this.loggedOutSocialOnCheckbox2 = loggedOutSocialOnCheckbox2;
    this.loggedOutSocialOnCheckbox3 = loggedOutSocialOnCheckbox3;
    this.loggedOutSocialOnContainer = loggedOutSocialOnContainer;
    this.loggedOutSocialOnText1 = loggedOutSocialOnText1;
    this.loggedOutSocialOnText2 = loggedOutSocialOnText2;
    this.messagingSwitch = messagingSwitch;
    this.name = name;
    this.profileProgressDirectoryContainer = profileProgressDirectoryContainer;
    this.profileProgressShowEmailContainer = profileProgressShowEmailContainer;
    this.profileProgressSocialContainer = profileProgressSocialContainer;
    this.progress = progress;
    this.retryButton = retryButton;
    this.showEmailSwitch = showEmailSwitch;
    this.socialParticipationCheckbox = socialParticipationCheckbox;
    this.tagline = tagline;
    this.toolbar = toolbar;
    this.userProfile = userProfile;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to RelativeLayout, the type bind casts the
   * root to.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout params from the layout are not
   * applied and the caller must add getRoot to a hierarchy itself.
   */
  @NonNull
  public static EventLoaderModalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EventLoaderModalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false so the inflater can use it to build matching
    // layout params without attaching. Attaching happens separately below, so the inflater returns
    // the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.event_loader_modal, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly; the root is added after the parent's existing children.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose tree contains the required ids, not only on one from inflate. The root
   * itself must be a RelativeLayout, or the cast before the constructor call throws
   * ClassCastException after all lookups have passed.
   */
  @NonNull
  public static EventLoaderModalBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The block can only be left by a break, because its last statement is a return, so reaching
    // the code after it means id holds the lookup that failed. Lookups run in field order: with
    // both email and tagline missing, the message names email.
    missingId: {
      id = R.id.avatar;
      // findViewById also matches the root itself and searches its descendants.
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      // Wrapping happens right after the null check and before any later lookup, so
      // AvatarBinding.bind runs even when a later id turns out to be missing.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.body;
      TextView body = rootView.findViewById(id);
      if (body == null) {
        break missingId;
      }

      id = R.id.continueButton;
      AppCompatButton continueButton = rootView.findViewById(id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.directorySwitch;
      EnhancedSwitch directorySwitch = rootView.findViewById(id);
      if (directorySwitch == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.loadingLabel;
      TextView loadingLabel = rootView.findViewById(id);
      if (loadingLabel == null) {
        break missingId;
      }

      id = R.id.loggedInSocialOnContainer;
      RelativeLayout loggedInSocialOnContainer = rootView.findViewById(id);
      if (loggedInSocialOnContainer == null) {
        break missingId;
      }

      id = R.id.loggedOutSocialOnCheckbox1;
      ImageView loggedOutSocialOnCheckbox1 = rootView.findViewById(id);
      if (loggedOutSocialOnCheckbox1 == null) {
        break missingId;
      }

      id = R.id.loggedOutSocialOnCheckbox2;
      ImageView loggedOutSocialOnCheckbox2 = rootView.findViewById(id);
      if (loggedOutSocialOnCheckbox2 == null) {
        break missingId;
      }

      id = R.id.loggedOutSocialOnCheckbox3;
      ImageView loggedOutSocialOnCheckbox3 = rootView.findViewById(id);
      if (loggedOutSocialOnCheckbox3 == null) {
        break missingId;
      }

      id = R.id.loggedOutSocialOnContainer;
      RelativeLayout loggedOutSocialOnContainer = rootView.findViewById(id);
      if (loggedOutSocialOnContainer == null) {
        break missingId;
      }

      id = R.id.loggedOutSocialOnText1;
      TextView loggedOutSocialOnText1 = rootView.findViewById(id);
      if (loggedOutSocialOnText1 == null) {
        break missingId;
      }

      id = R.id.loggedOutSocialOnText2;
      TextView loggedOutSocialOnText2 = rootView.findViewById(id);
      if (loggedOutSocialOnText2 == null) {
        break missingId;
      }

      id = R.id.messagingSwitch;
      EnhancedSwitch messagingSwitch = rootView.findViewById(id);
      if (messagingSwitch == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.profileProgressDirectoryContainer;
      LinearLayout profileProgressDirectoryContainer = rootView.findViewById(id);
      if (profileProgressDirectoryContainer == null) {
        break missingId;
      }

      id = R.id.profileProgressShowEmailContainer;
      LinearLayout profileProgressShowEmailContainer = rootView.findViewById(id);
      if (profileProgressShowEmailContainer == null) {
        break missingId;
      }

      id = R.id.profileProgressSocialContainer;
      LinearLayout profileProgressSocialContainer = rootView.findViewById(id);
      if (profileProgressSocialContainer == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.retryButton;
      AppCompatButton retryButton = rootView.findViewById(id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.showEmailSwitch;
      EnhancedSwitch showEmailSwitch = rootView.findViewById(id);
      if (showEmailSwitch == null) {
        break missingId;
      }

      id = R.id.socialParticipationCheckbox;
      ImageView socialParticipationCheckbox = rootView.findViewById(id);
      if (socialParticipationCheckbox == null) {
        break missingId;
      }

      id = R.id.tagline;
      TextView tagline = rootView.findViewById(id);
      if (tagline == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Looked up as a plain View, since only ToolbarBinding.bind needs it; the raw view is not
      // stored, only the binding built from it.
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.userProfile;
      RelativeLayout userProfile = rootView.findViewById(id);
      if (userProfile == null) {
        break missingId;
      }

      // binding_avatar and binding_toolbar go in place of the raw views found for those ids.
      return new EventLoaderModalBinding((RelativeLayout) rootView, binding_avatar, body,
          continueButton, directorySwitch, email, loadingLabel, loggedInSocialOnContainer,
          loggedOutSocialOnCheckbox1, loggedOutSocialOnCheckbox2, loggedOutSocialOnCheckbox3,
          loggedOutSocialOnContainer, loggedOutSocialOnText1, loggedOutSocialOnText2,
          messagingSwitch, name, profileProgressDirectoryContainer,
          profileProgressShowEmailContainer, profileProgressSocialContainer, progress, retryButton,
          showEmailSwitch, socialParticipationCheckbox, tagline, binding_toolbar, userProfile);
    }
    // Turns the numeric id into its full resource name in package:type/entry form so the message
    // is readable; for example, it ends in id/email when email is the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // An exception is thrown instead of returning null, matching the @NonNull return of bind and
    // of both inflate overloads, which pass it through unchanged.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
