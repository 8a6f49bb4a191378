/*
 * Binds the avatar layout, whose root is an AvatarLayout, to typed references for its photo, its
 * initials text, and a favorite image inside its own container. bind checks the four children in a
 * fixed order and stops at the first one not found, so only that id appears in the thrown message.
 * Other bindings in this package call AvatarBinding.bind on a nested avatar view, so this class is
 * what checks that subtree for them.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.makeramen.roundedimageview.RoundedImageView;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.AvatarLayout;

public final class AvatarBinding implements ViewBinding {
  @NonNull
  private final AvatarLayout rootView;

  /**
   * Refers to the same object as rootView. The root is exposed publicly under this name, while
   * getRoot returns the private field.
   */
  @NonNull
  public final AvatarLayout avatarLayout;

  @NonNull
  public final ImageView avatarLayoutFavorite;

  @NonNull
  public final FrameLayout avatarLayoutFavoriteContainer;

  @NonNull
  public final TextView avatarLayoutInitials;

  @NonNull
  public final RoundedImageView avatarLayoutPhoto;

  private AvatarBinding(@NonNull AvatarLayout rootView, @NonNull AvatarLayout avatarLayout,
      @NonNull ImageView avatarLayoutFavorite,
      @NonNull FrameLayout avatarLayoutFavoriteContainer, @NonNull TextView avatarLayoutInitials,
      @NonNull RoundedImageView avatarLayoutPhoto) {
    this.rootView = rootView;
    this.avatarLayout = avatarLayout;
    this.avatarLayoutFavorite = avatarLayoutFavorite;
    this.avatarLayoutFavoriteContainer = avatarLayoutFavoriteContainer;
    this.avatarLayoutInitials = avatarLayoutInitials;
    this.avatarLayoutPhoto = avatarLayoutPhoto;
  }

  @Override
  @NonNull
  public AvatarLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AvatarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand, so the returned root is the
    // layout's own view rather than the parent. A true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.avatar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AvatarBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // The root needs no lookup: it is cast directly. A root that is not an AvatarLayout throws
      // ClassCastException before any child is checked.
      AvatarLayout avatarLayout = (AvatarLayout) rootView;

      id = R.id.avatar_layout_favorite;
      ImageView avatarLayoutFavorite = rootView.findViewById(id);
      if (avatarLayoutFavorite == null) {
        break missingId;
      }

      id = R.id.avatar_layout_favorite_container;
      FrameLayout avatarLayoutFavoriteContainer = rootView.findViewById(id);
      if (avatarLayoutFavoriteContainer == null) {
        break missingId;
      }

      id = R.id.avatar_layout_initials;
      TextView avatarLayoutInitials = rootView.findViewById(id);
      if (avatarLayoutInitials == null) {
        break missingId;
      }

      id = R.id.avatar_layout_photo;
      RoundedImageView avatarLayoutPhoto = rootView.findViewById(id);
      if (avatarLayoutPhoto == null) {
        break missingId;
      }

      return new AvatarBinding((AvatarLayout) rootView, avatarLayout, avatarLayoutFavorite,
          avatarLayoutFavoriteContainer, avatarLayoutInitials, avatarLayoutPhoto);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
