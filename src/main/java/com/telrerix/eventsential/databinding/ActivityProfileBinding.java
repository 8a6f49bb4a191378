/*
 * Gives typed access to the profile layout's children: text views, image views, RelativeLayout
 * rows, two buttons, a LinearLayout, a ScrollView, and the included avatar and toolbar layouts
 * held as their own bindings. Both inflate overloads end in bind, which looks up every child by id
 * in alphabetical order, wraps the two included views, and either builds the holder or throws
 * naming the first absent id. The private constructor sets each final field once, so holders come
 * only from inflate or bind.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityProfileBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout accountLinkCardsContainer;

  /**
   * Holder for the included avatar layout rather than the view itself; bind builds it from the
   * view under R.id.avatar.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final TextView changePassword;

  @NonNull
  public final TextView editProfile;

  @NonNull
  public final RelativeLayout editProfileContainer;

  @NonNull
  public final ImageView editProfileDisclosure;

  @NonNull
  public final ImageView editProfileWarning;

  @NonNull
  public final TextView email;

  @NonNull
  public final RelativeLayout headerContainer;

  @NonNull
  public final Button invalidateSession;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView preferencesBody;

  @NonNull
  public final RelativeLayout preferencesCard;

  @NonNull
  public final ImageView preferencesLogo;

  /**
   * Typed as AppCompatButton while invalidateSession is a plain Button, so the view under this id
   * must be an AppCompatButton or binding fails with a cast error.
   */
  @NonNull
  public final AppCompatButton preferencesManage;

  @NonNull
  public final TextView preferencesTitle;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView socialNetworks;

  @NonNull
  public final RelativeLayout socialNetworksContainer;

  @NonNull
  public final ImageView socialNetworksDisclosure;

  /**
   * Holder for the included toolbar layout, built by ToolbarBinding.bind from the view under
   * R.id.toolbar.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Parameters follow the alphabetical order of bind's lookups. Many neighbours share a type, such
   * as editProfileDisclosure and editProfileWarning, so swapping two arguments still compiles and
   * silently routes views to the wrong fields.
   */
  private ActivityProfileBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout accountLinkCardsContainer, @NonNull AvatarBinding avatar,
      @NonNull TextView changePassword, @NonNull TextView editProfile,
      @NonNull RelativeLayout editProfileContainer, @NonNull ImageView editProfileDisclosure,
      @NonNull ImageView editProfileWarning, @NonNull TextView email,
      @NonNull RelativeLayout headerContainer, @NonNull Button invalidateSession,
      @NonNull TextView name, @NonNull TextView preferencesBody,
      @NonNull RelativeLayout preferencesCard, @NonNull ImageView preferencesLogo,
      @NonNull AppCompatButton preferencesManage, @NonNull TextView preferencesTitle,
      @NonNull ScrollView scrollView, @NonNull TextView socialNetworks,
      @NonNull RelativeLayout socialNetworksContainer, @NonNull ImageView socialNetworksDisclosure,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.accountLinkCardsContainer = accountLinkCardsContainer;
    this.avatar = avatar;
    this.changePassword = changePassword;
    this.editProfile = editProfile;
    this.editProfileContainer = editProfileContainer;
    this.editProfileDisclosure = editProfileDisclosure;
    this.editProfileWarning = editProfileWarning;
    this.email = email;
    this.headerContainer = headerContainer;
    this.invalidateSession = invalidateSession;
    this.name = name;
    this.preferencesBody = preferencesBody;
    this.preferencesCard = preferencesCard;
    this.preferencesLogo = preferencesLogo;
    this.preferencesManage = preferencesManage;
    this.preferencesTitle = preferencesTitle;
    this.scrollView = scrollView;
    this.socialNetworks = socialNetworks;
    this.socialNetworksContainer = socialNetworksContainer;
    this.socialNetworksDisclosure = socialNetworksDisclosure;
    this.toolbar = toolbar;
  }

  /**
   * Returns the RelativeLayout passed to the constructor, which is the same view given to bind,
   * not a lookup result.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params that fit it; attaching is left to
    // the addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Lookups run in alphabetical order of id name, so the reported id is the alphabetically first
    // missing one, not necessarily the first in the layout.
    missingId: {
      id = R.id.accountLinkCardsContainer;
      LinearLayout accountLinkCardsContainer = rootView.findViewById(id);
      if (accountLinkCardsContainer == null) {
        break missingId;
      }

      id = R.id.avatar;
      // Found as a plain View and passed to AvatarBinding.bind right away, so that call runs
      // before any later lookup is checked.
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.changePassword;
      TextView changePassword = rootView.findViewById(id);
      if (changePassword == null) {
        break missingId;
      }

      id = R.id.editProfile;
      TextView editProfile = rootView.findViewById(id);
      if (editProfile == null) {
        break missingId;
      }

      id = R.id.editProfileContainer;
      RelativeLayout editProfileContainer = rootView.findViewById(id);
      if (editProfileContainer == null) {
        break missingId;
      }

      id = R.id.editProfileDisclosure;
      ImageView editProfileDisclosure = rootView.findViewById(id);
      if (editProfileDisclosure == null) {
        break missingId;
      }

      id = R.id.editProfileWarning;
      ImageView editProfileWarning = rootView.findViewById(id);
      if (editProfileWarning == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.headerContainer;
      RelativeLayout headerContainer = rootView.findViewById(id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.invalidateSession;
      // findViewById is generic, so the cast to Button happens on assignment; a view of an
      // unrelated class under this id throws ClassCastException instead of breaking out.
      Button invalidateSession = rootView.findViewById(id);
      if (invalidateSession == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.preferencesBody;
      TextView preferencesBody = rootView.findViewById(id);
      if (preferencesBody == null) {
        break missingId;
      }

      id = R.id.preferencesCard;
      RelativeLayout preferencesCard = rootView.findViewById(id);
      if (preferencesCard == null) {
        break missingId;
      }

      id = R.id.preferencesLogo;
      ImageView preferencesLogo = rootView.findViewById(id);
      if (preferencesLogo == null) {
        break missingId;
      }

      id = R.id.preferencesManage;
      AppCompatButton preferencesManage = rootView.findViewById(id);
      if (preferencesManage == null) {
        break missingId;
      }

      id = R.id.preferencesTitle;
      TextView preferencesTitle = rootView.findViewById(id);
      if (preferencesTitle == null) {
        break missingId;
      }

      // The ScrollView is bound as a child; the root itself is never looked up by id.
      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.socialNetworks;
      TextView socialNetworks = rootView.findViewById(id);
      if (socialNetworks == null) {
        break missingId;
      }

      id = R.id.socialNetworksContainer;
      RelativeLayout socialNetworksContainer = rootView.findViewById(id);
      if (socialNetworksContainer == null) {
        break missingId;
      }

      id = R.id.socialNetworksDisclosure;
      ImageView socialNetworksDisclosure = rootView.findViewById(id);
      if (socialNetworksDisclosure == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The included toolbar is checked last, so its binding is made only after every other view
      // here has been found.
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The cast requires the root to be a RelativeLayout; arguments must stay in the
      // constructor's order, since a same-typed swap would not be caught by the compiler.
      return new ActivityProfileBinding((RelativeLayout) rootView, accountLinkCardsContainer,
          binding_avatar, changePassword, editProfile, editProfileContainer,
          editProfileDisclosure, editProfileWarning, email, headerContainer, invalidateSession,
          name, preferencesBody, preferencesCard, preferencesLogo, preferencesManage,
          preferencesTitle, scrollView, socialNetworks, socialNetworksContainer,
          socialNetworksDisclosure, binding_toolbar);
    }
    // Reached only by a break; e.g. if every view through headerContainer is found but
    // invalidateSession is not, id is R.id.invalidateSession and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
