/*
 * Binds the navigation_menu_hero_org layout: a LinearLayout root whose title, subtitle, name
 * container, org logo and warning icon become typed fields, with the avatar sub-layout held as an
 * AvatarBinding. inflate builds the tree and hands it to bind, which looks up six ids in order and
 * builds the binding only once all are found; otherwise it throws, naming the first id that
 * failed.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class NavigationMenuHeroOrgBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the nested binding for the included avatar layout, not the avatar's root view.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final TextView heroSubtitle;

  @NonNull
  public final TextView heroTitle;

  @NonNull
  public final RelativeLayout nameContainer;

  @NonNull
  public final ImageView orgLogo;

  @NonNull
  public final ImageView warning;

  private NavigationMenuHeroOrgBinding(@NonNull LinearLayout rootView,
      @NonNull AvatarBinding avatar, @NonNull TextView heroSubtitle, @NonNull TextView heroTitle,
      @NonNull RelativeLayout nameContainer, @NonNull ImageView orgLogo,
      @NonNull ImageView warning) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.heroSubtitle = heroSubtitle;
    this.heroTitle = heroTitle;
    this.nameContainer = nameContainer;
    this.orgLogo = orgLogo;
    this.warning = warning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationMenuHeroOrgBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationMenuHeroOrgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is always false for the inflater; when attachToParent is true the parent,
    // which must then be non-null, gets the view through addView.
    View root = inflater.inflate(R.layout.navigation_menu_hero_org, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationMenuHeroOrgBinding bind(@NonNull View rootView) {
    int id;
    // A break from any check below skips the constructor call and leaves id on the view that was
    // not found, so the error names the first missing id in this order, for example heroSubtitle
    // if both it and warning are absent.
    missingId: {
      id = R.id.avatar;
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      // The avatar binding is created before heroSubtitle is looked up, so the AvatarBinding.bind
      // call runs even if a later lookup fails.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.heroSubtitle;
      TextView heroSubtitle = (TextView) rootView.findViewById(id);
      if (heroSubtitle == null) {
        break missingId;
      }

      id = R.id.heroTitle;
      TextView heroTitle = (TextView) rootView.findViewById(id);
      if (heroTitle == null) {
        break missingId;
      }

      id = R.id.nameContainer;
      RelativeLayout nameContainer = (RelativeLayout) rootView.findViewById(id);
      if (nameContainer == null) {
        break missingId;
      }

      id = R.id.orgLogo;
      ImageView orgLogo = (ImageView) rootView.findViewById(id);
      if (orgLogo == null) {
        break missingId;
      }

      id = R.id.warning;
      ImageView warning = (ImageView) rootView.findViewById(id);
      if (warning == null) {
        break missingId;
      }

      // The cast to LinearLayout puts a type rule on the root; any other type throws
      // ClassCastException.
      return new NavigationMenuHeroOrgBinding((LinearLayout) rootView, binding_avatar, heroSubtitle,
          heroTitle, nameContainer, orgLogo, warning);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
