/*
 * Binds the navigation_menu_item_content layout: a RelativeLayout root holding a badge label, two
 * text labels in a text container, an icon, a lock icon, a status container and a divider, each
 * held as a typed field. inflate builds the tree and hands it to bind, which takes the root itself
 * as the content field and finds the other eight views by id in order. bind returns only when all
 * of them are present; otherwise it throws with the name of the first one missing.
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
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class NavigationMenuItemContentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView badgeLabel;

  /**
   * The same object as rootView, set from the root and not from a lookup, so getRoot and content
   * are interchangeable.
   */
  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final View divider;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView label2;

  @NonNull
  public final ImageView lock;

  @NonNull
  public final FrameLayout statusContainer;

  @NonNull
  public final LinearLayout textContainer;

  private NavigationMenuItemContentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView badgeLabel, @NonNull RelativeLayout content, @NonNull View divider,
      @NonNull ImageView icon, @NonNull TextView label, @NonNull TextView label2,
      @NonNull ImageView lock, @NonNull FrameLayout statusContainer,
      @NonNull LinearLayout textContainer) {
    this.rootView = rootView;
    this.badgeLabel = badgeLabel;
    this.content = content;
    this.divider = divider;
    this.icon = icon;
    this.label = label;
    this.label2 = label2;
    this.lock = lock;
    this.statusContainer = statusContainer;
    this.textContainer = textContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationMenuItemContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationMenuItemContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout params; the view is attached by the
    // branch below when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.navigation_menu_item_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationMenuItemContentBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup so that when a break reaches the throw it still holds the
    // id that could not be found.
    missingId: {
      id = R.id.badgeLabel;
      TextView badgeLabel = (TextView) rootView.findViewById(id);
      if (badgeLabel == null) {
        break missingId;
      }

      // No id check here because the root itself is the content view; the cast to RelativeLayout
      // throws ClassCastException for any other root type.
      RelativeLayout content = (RelativeLayout) rootView;

      // Held as a plain View with no cast, so the divider may be any view type.
      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = (ImageView) rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = (TextView) rootView.findViewById(id);
      if (label == null) {
        break missingId;
      }

      id = R.id.label2;
      TextView label2 = (TextView) rootView.findViewById(id);
      if (label2 == null) {
        break missingId;
      }

      id = R.id.lock;
      ImageView lock = (ImageView) rootView.findViewById(id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.statusContainer;
      FrameLayout statusContainer = (FrameLayout) rootView.findViewById(id);
      if (statusContainer == null) {
        break missingId;
      }

      id = R.id.textContainer;
      LinearLayout textContainer = (LinearLayout) rootView.findViewById(id);
      if (textContainer == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as content, through the local cast
      // above.
      return new NavigationMenuItemContentBinding((RelativeLayout) rootView, badgeLabel, content,
          divider, icon, label, label2, lock, statusContainer, textContainer);
    }
    // Only reached by a break, so id names a lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
