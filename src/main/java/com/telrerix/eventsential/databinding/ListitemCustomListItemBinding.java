/*
 * Wraps one row of a custom list, giving its fifteen child views to callers as final fields:
 * background pieces, containers, text fields, a rounded photo, a toggle and padding views.
 * Creation always goes through bind, either directly on an existing view or after one of the
 * inflate overloads. bind checks the views one at a time in alphabetical id order and gives up at
 * the first one not found, throwing a NullPointerException that carries its resource name. A
 * returned holder therefore always has all fifteen references filled in.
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

import com.makeramen.roundedimageview.RoundedImageView;
import com.telrerix.eventsential.R;

public final class ListitemCustomListItemBinding implements ViewBinding {
  /**
   * The row's outer view; because bind casts to RelativeLayout, replacing the outer element of the
   * layout with another type breaks binding.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * backgroundTop and backgroundBottom are bound as plain View, so only View methods are available
   * on them without a cast.
   */
  @NonNull
  public final View backgroundBottom;

  @NonNull
  public final View backgroundTop;

  /**
   * container and content are two separate nested RelativeLayouts, each found by its own id, and
   * neither is the root.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView details1;

  @NonNull
  public final TextView details2;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView featured;

  /**
   * A RoundedImageView from the makeramen roundedimageview library, so the layout must declare
   * that type under R.id.photo or the assignment in bind fails.
   */
  @NonNull
  public final RoundedImageView photo;

  /**
   * A section header carried inside each row, so any row can show a header above its own content.
   */
  @NonNull
  public final TextView sectionHeader;

  @NonNull
  public final ImageView selectionArrow;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView toggle;

  /**
   * Bound as plain View, like divider and the two backgrounds.
   */
  @NonNull
  public final View topPadding;

  private ListitemCustomListItemBinding(@NonNull RelativeLayout rootView,
      @NonNull View backgroundBottom, @NonNull View backgroundTop,
      @NonNull RelativeLayout container, @NonNull RelativeLayout content, @NonNull TextView date,
      @NonNull TextView details1, @NonNull TextView details2, @NonNull View divider,
      @NonNull TextView featured, @NonNull RoundedImageView photo, @NonNull TextView sectionHeader,
      @NonNull ImageView selectionArrow, @NonNull TextView title, @NonNull ImageView toggle,
      @NonNull View topPadding) {
    this.rootView = rootView;
    this.backgroundBottom = backgroundBottom;
    this.backgroundTop = backgroundTop;
    this.container = container;
    this.content = content;
    this.date = date;
    this.details1 = details1;
    this.details2 = details2;
    this.divider = divider;
    this.featured = featured;
    this.photo = photo;
    this.sectionHeader = sectionHeader;
    this.selectionArrow = selectionArrow;
    this.title = title;
    this.toggle = toggle;
    this.topPadding = topPadding;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemCustomListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form equal to inflate(inflater, null, false); the row is returned detached and
    // has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemCustomListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the row itself, so root is always the row; with attachToParent true
    // the row is added afterwards and parent must be non-null.
    View root = inflater.inflate(R.layout.listitem_custom_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemCustomListItemBinding bind(@NonNull View rootView) {
    int id;
    // The fifteen lookups below all follow one pattern: set id, find the view, and break to the
    // throw if it is null. Adding a view means adding a step of the same form and a matching
    // constructor parameter.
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

      id = R.id.container;
      RelativeLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.content;
      RelativeLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = rootView.findViewById(id);
      if (date == null) {
        break missingId;
      }

      id = R.id.details1;
      TextView details1 = rootView.findViewById(id);
      if (details1 == null) {
        break missingId;
      }

      id = R.id.details2;
      TextView details2 = rootView.findViewById(id);
      if (details2 == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.featured;
      TextView featured = rootView.findViewById(id);
      if (featured == null) {
        break missingId;
      }

      id = R.id.photo;
      // findViewById is generic here, so the result is cast to RoundedImageView; a view of another
      // type under this id throws ClassCastException rather than breaking to the missing-view
      // path.
      RoundedImageView photo = rootView.findViewById(id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.sectionHeader;
      TextView sectionHeader = rootView.findViewById(id);
      if (sectionHeader == null) {
        break missingId;
      }

      id = R.id.selectionArrow;
      ImageView selectionArrow = rootView.findViewById(id);
      if (selectionArrow == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toggle;
      ImageView toggle = rootView.findViewById(id);
      if (toggle == null) {
        break missingId;
      }

      id = R.id.topPadding;
      View topPadding = rootView.findViewById(id);
      if (topPadding == null) {
        break missingId;
      }

      // Runs only after all fifteen lookups have succeeded; the cast of rootView can still throw
      // if the outer element is not a RelativeLayout.
      return new ListitemCustomListItemBinding((RelativeLayout) rootView, backgroundBottom,
          backgroundTop, container, content, date, details1, details2, divider, featured, photo,
          sectionHeader, selectionArrow, title, toggle, topPadding);
    }
    // Only the first missing id is reported; if several views are absent, fixing one can reveal
    // the next on a later bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
