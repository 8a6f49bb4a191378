/*
 * Binds the navigation_menu_hero_event layout: a LinearLayout root whose title, subtitle, event
 * name, leave button and its container, name container and warning icon become typed fields, plus
 * two included sub-layouts held as AvatarBinding and DynamicHeaderContentBinding. Both inflate
 * overloads build the view tree and end in bind, which resolves nine ids in a fixed order and
 * either returns a full binding or throws on the first id it cannot find. The instance keeps only
 * the references captured at construction.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class NavigationMenuHeroEventBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding instead of a raw view, built by AvatarBinding.bind from the view found under
   * the avatar id.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final TextView eventName;

  @NonNull
  public final TextView heroSubtitle;

  @NonNull
  public final TextView heroTitle;

  @NonNull
  public final FrameLayout leaveContainer;

  @NonNull
  public final AppCompatButton leaveEvent;

  /**
   * Also a nested binding, built by DynamicHeaderContentBinding.bind from the view found under
   * menuDynamicHeaderContainer.
   */
  @NonNull
  public final DynamicHeaderContentBinding menuDynamicHeaderContainer;

  @NonNull
  public final RelativeLayout nameContainer;

  @NonNull
  public final ImageView warning;

  private NavigationMenuHeroEventBinding(@NonNull LinearLayout rootView,
      @NonNull AvatarBinding avatar, @NonNull TextView eventName, @NonNull TextView heroSubtitle,
      @NonNull TextView heroTitle, @NonNull FrameLayout leaveContainer,
      @NonNull AppCompatButton leaveEvent,
      @NonNull DynamicHeaderContentBinding menuDynamicHeaderContainer,
      @NonNull RelativeLayout nameContainer, @NonNull ImageView warning) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.eventName = eventName;
    this.heroSubtitle = heroSubtitle;
    this.heroTitle = heroTitle;
    this.leaveContainer = leaveContainer;
    this.leaveEvent = leaveEvent;
    this.menuDynamicHeaderContainer = menuDynamicHeaderContainer;
    this.nameContainer = nameContainer;
    this.warning = warning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationMenuHeroEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationMenuHeroEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false lets the parent supply layout params for
    // the root and leaves the adding to the branch below.
    View root = inflater.inflate(R.layout.navigation_menu_hero_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationMenuHeroEventBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block runs the lookups in declaration order, and any break goes straight to the
    // throw after the block with id set to the view that was not found.
    missingId: {
      id = R.id.avatar;
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      // The avatar view goes to AvatarBinding.bind as soon as it is found, before eventName and
      // the later ids are checked, so that call runs even when a later lookup ends in the throw.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.eventName;
      TextView eventName = (TextView) rootView.findViewById(id);
      if (eventName == null) {
        break missingId;
      }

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

      id = R.id.leaveContainer;
      FrameLayout leaveContainer = (FrameLayout) rootView.findViewById(id);
      if (leaveContainer == null) {
        break missingId;
      }

      id = R.id.leaveEvent;
      AppCompatButton leaveEvent = (AppCompatButton) rootView.findViewById(id);
      if (leaveEvent == null) {
        break missingId;
      }

      id = R.id.menuDynamicHeaderContainer;
      View menuDynamicHeaderContainer = rootView.findViewById(id);
      if (menuDynamicHeaderContainer == null) {
        break missingId;
      }
      // Bound here, between the leaveEvent and nameContainer checks, which keeps the nested
      // binding in the same fixed order as the fields.
      DynamicHeaderContentBinding binding_menuDynamicHeaderContainer = DynamicHeaderContentBinding.bind(menuDynamicHeaderContainer);

      id = R.id.nameContainer;
      RelativeLayout nameContainer = (RelativeLayout) rootView.findViewById(id);
      if (nameContainer == null) {
        break missingId;
      }

      id = R.id.warning;
      ImageView warning = (ImageView) rootView.findViewById(id);
      if (warning == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here; a root of another type raises ClassCastException,
      // not the missing-view error.
      return new NavigationMenuHeroEventBinding((LinearLayout) rootView, binding_avatar, eventName,
          heroSubtitle, heroTitle, leaveContainer, leaveEvent, binding_menuDynamicHeaderContainer,
          nameContainer, warning);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
