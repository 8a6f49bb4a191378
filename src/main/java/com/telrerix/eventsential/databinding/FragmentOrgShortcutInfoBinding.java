/*
 * Binds the org shortcut info layout: a RelativeLayout root holding a body TextView, a
 * createShortcut AppCompatButton, an ImageView with id image and a title TextView. inflate expands
 * R.layout.fragment_org_shortcut_info and passes the root to bind. bind looks up the children in
 * order and throws a NullPointerException naming the first missing id. The root field is the root
 * view itself rather than a looked-up child.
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

public final class FragmentOrgShortcutInfoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView body;

  @NonNull
  public final AppCompatButton createShortcut;

  @NonNull
  public final ImageView image;

  /**
   * Refers to the same object as rootView; bind fills it with a cast rather than a findViewById
   * call.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final TextView title;

  private FragmentOrgShortcutInfoBinding(@NonNull RelativeLayout rootView, @NonNull TextView body,
      @NonNull AppCompatButton createShortcut, @NonNull ImageView image,
      @NonNull RelativeLayout root, @NonNull TextView title) {
    this.rootView = rootView;
    this.body = body;
    this.createShortcut = createShortcut;
    this.image = image;
    this.root = root;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOrgShortcutInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOrgShortcutInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_org_shortcut_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOrgShortcutInfoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.body;
      TextView body = rootView.findViewById(id);
      if (body == null) {
        break missingId;
      }

      id = R.id.createShortcut;
      AppCompatButton createShortcut = rootView.findViewById(id);
      if (createShortcut == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      // There is no lookup here and id is not updated, so if title is then missing, id moves
      // straight from R.id.image to R.id.title. A root that is not a RelativeLayout fails on this
      // cast with a ClassCastException before title is checked.
      RelativeLayout root = (RelativeLayout) rootView;

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      return new FragmentOrgShortcutInfoBinding((RelativeLayout) rootView, body, createShortcut,
          image, root, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
