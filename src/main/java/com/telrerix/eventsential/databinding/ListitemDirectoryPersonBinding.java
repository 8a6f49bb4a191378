/*
 * Binds the views of one directory-person row: an avatar holder, name, title and company text, a
 * disclosure arrow, a section header, a divider, background pieces and padding. The inflate
 * overloads create the row and hand it to bind, which checks each child by id in a fixed order.
 * The avatar view is found first and wrapped right away in its own AvatarBinding. Any view that
 * cannot be found ends binding with a NullPointerException naming its resource, so a holder that
 * is returned has every reference set.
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
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ListitemDirectoryPersonBinding implements ViewBinding {
  /**
   * Outer view returned by getRoot; the layout's outer element must be a RelativeLayout for bind's
   * cast to succeed.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Nested holder, so the avatar's inner views are reached through this field and not by id on the
   * row.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final View backgroundBottom;

  @NonNull
  public final View backgroundTop;

  @NonNull
  public final TextView company;

  /**
   * content is a RelativeLayout distinct from the root; callers can lay out or style the row body
   * separately from the outer view.
   */
  @NonNull
  public final RelativeLayout content;

  /**
   * Bound as an ImageView, so the layout must place an image view under R.id.disclosure.
   */
  @NonNull
  public final ImageView disclosure;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView name;

  /**
   * Every row carries its own section header view, found like the others and required to exist.
   */
  @NonNull
  public final TextView sectionHeader;

  @NonNull
  public final TextView title;

  @NonNull
  public final View topPadding;

  private ListitemDirectoryPersonBinding(@NonNull RelativeLayout rootView,
      @NonNull AvatarBinding avatar, @NonNull View backgroundBottom, @NonNull View backgroundTop,
      @NonNull TextView company, @NonNull RelativeLayout content, @NonNull ImageView disclosure,
      @NonNull View divider, @NonNull TextView name, @NonNull TextView sectionHeader,
      @NonNull TextView title, @NonNull View topPadding) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.backgroundBottom = backgroundBottom;
    this.backgroundTop = backgroundTop;
    this.company = company;
    this.content = content;
    this.disclosure = disclosure;
    this.divider = divider;
    this.name = name;
    this.sectionHeader = sectionHeader;
    this.title = title;
    this.topPadding = topPadding;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemDirectoryPersonBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemDirectoryPersonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the row; addView below attaches it only on request
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.listitem_directory_person, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemDirectoryPersonBinding bind(@NonNull View rootView) {
    int id;
    // The block acts as a single exit: any null lookup jumps past the return to the throw, with id
    // naming the view not found.
    missingId: {
      id = R.id.avatar;
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      // AvatarBinding.bind is given the avatar view as found, and it runs before the remaining ten
      // lookups.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.backgroundBottom;
      View backgroundBottom = rootView.findViewById(id);
      if (backgroundBottom == null) {
        break missingId;
      }

      id = R.id.backgroundTop;
      View backgroundTop = rootView.findViewById(id);
      if (backgroundTop == null) {
        break missingId;
      }

      id = R.id.company;
      TextView company = rootView.findViewById(id);
      if (company == null) {
        break missingId;
      }

      id = R.id.content;
      RelativeLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.disclosure;
      ImageView disclosure = rootView.findViewById(id);
      if (disclosure == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.sectionHeader;
      TextView sectionHeader = rootView.findViewById(id);
      if (sectionHeader == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topPadding;
      View topPadding = rootView.findViewById(id);
      if (topPadding == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter order exactly, because several
      // neighbouring parameters share a type, such as the View and TextView runs, and a swap would
      // still compile.
      return new ListitemDirectoryPersonBinding((RelativeLayout) rootView, binding_avatar,
          backgroundBottom, backgroundTop, company, content, disclosure, divider, name,
          sectionHeader, title, topPadding);
    }
    // The missing id becomes a resource name such as one ending in id/company, which makes the
    // failing view clear in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
