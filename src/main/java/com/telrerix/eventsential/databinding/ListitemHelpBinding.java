/*
 * Holds eight child views of one listitem_help row, rooted in a RelativeLayout, as public final
 * fields. The inflate overloads inflate the layout resource and pass its root to bind, which can
 * also wrap an existing view. bind checks each id in a fixed order and throws a
 * NullPointerException naming the first one absent, so no field of a returned binding is null.
 * getRoot returns the RelativeLayout that bind received.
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

public final class ListitemHelpBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View backgroundBottom;

  @NonNull
  public final View backgroundTop;

  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final ImageView disclosure;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView sectionHeader;

  @NonNull
  public final TextView title;

  @NonNull
  public final View topPadding;

  /**
   * Private, so bind is the only producer; the references are stored unchecked because bind found
   * each one first.
   */
  private ListitemHelpBinding(@NonNull RelativeLayout rootView, @NonNull View backgroundBottom,
      @NonNull View backgroundTop, @NonNull RelativeLayout content, @NonNull ImageView disclosure,
      @NonNull View divider, @NonNull TextView sectionHeader, @NonNull TextView title,
      @NonNull View topPadding) {
    this.rootView = rootView;
    this.backgroundBottom = backgroundBottom;
    this.backgroundTop = backgroundTop;
    this.content = content;
    this.disclosure = disclosure;
    this.divider = divider;
    this.sectionHeader = sectionHeader;
    this.title = title;
    this.topPadding = topPadding;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root element's layout attributes are ignored during inflation.
   */
  @NonNull
  public static ListitemHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false; the parent only supplies LayoutParams and attaching happens
    // below.
    View root = inflater.inflate(R.layout.listitem_help, parent, false);
    // Needs a non-null parent when attachToParent is true; the view is added before bind, so it
    // stays attached if bind throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order runs backgroundBottom, backgroundTop, content, disclosure, divider, sectionHeader,
   * title, topPadding. Example: if only title is missing, six lookups succeed, the seventh breaks
   * out, and topPadding is never checked. TextView and ImageView lookups throw ClassCastException
   * if their id holds a view of another class.
   */
  @NonNull
  public static ListitemHelpBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its id kept in id.
    int id;
    missingId: {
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

      // Reached only when all eight views were found; the cast requires the root to be a
      // RelativeLayout.
      return new ListitemHelpBinding((RelativeLayout) rootView, backgroundBottom, backgroundTop,
          content, disclosure, divider, sectionHeader, title, topPadding);
    }
    // Resolves the failing id for the message, e.g.
    // "com.telrerix.eventsential:id/disclosure".
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first failing id is reported, so a second missing view shows up only once the first
    // one exists.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
