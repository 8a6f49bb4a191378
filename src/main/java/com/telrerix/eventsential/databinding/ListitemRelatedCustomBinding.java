/*
 * Binds the custom related-item row: a RelativeLayout root containing an inner RelativeLayout, a
 * rounded photo, title, date and two detail text views, a disclosure image, a divider and a toggle
 * image. Rows come from inflate or from a caller-supplied root, and both paths reach bind, which
 * verifies nine ids in order. The binding is built only if all nine exist. No field can be
 * reassigned, so each binding stays tied to the one row it was built from.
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

public final class ListitemRelatedCustomBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView details1;

  @NonNull
  public final TextView details2;

  @NonNull
  public final ImageView disclosure;

  @NonNull
  public final View divider;

  @NonNull
  public final RelativeLayout innerContainer;

  /**
   * Must be a RoundedImageView or subclass in the layout; a plain ImageView under this id fails
   * the assignment in bind.
   */
  @NonNull
  public final RoundedImageView photo;

  @NonNull
  public final TextView title;

  /**
   * toggle is an ImageView here, not a checkable widget, so it holds no checked state of its own.
   */
  @NonNull
  public final ImageView toggle;

  private ListitemRelatedCustomBinding(@NonNull RelativeLayout rootView, @NonNull TextView date,
      @NonNull TextView details1, @NonNull TextView details2, @NonNull ImageView disclosure,
      @NonNull View divider, @NonNull RelativeLayout innerContainer,
      @NonNull RoundedImageView photo, @NonNull TextView title, @NonNull ImageView toggle) {
    this.rootView = rootView;
    this.date = date;
    this.details1 = details1;
    this.details2 = details2;
    this.disclosure = disclosure;
    this.divider = divider;
    this.innerContainer = innerContainer;
    this.photo = photo;
    this.title = title;
    this.toggle = toggle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemRelatedCustomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemRelatedCustomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters during inflation. The row is added
    // to it below, and only if attachToParent is true.
    View root = inflater.inflate(R.layout.listitem_related_custom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemRelatedCustomBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run alphabetically by id, date first and toggle last. A missing date is reported
    // even when later views are also absent.
    missingId: {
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

      id = R.id.innerContainer;
      RelativeLayout innerContainer = rootView.findViewById(id);
      if (innerContainer == null) {
        break missingId;
      }

      id = R.id.photo;
      RoundedImageView photo = rootView.findViewById(id);
      if (photo == null) {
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

      // All nine lookups succeeded; the cast requires the row's root to be a RelativeLayout,
      // separate from innerContainer, which is a child found by id.
      return new ListitemRelatedCustomBinding((RelativeLayout) rootView, date, details1, details2,
          disclosure, divider, innerContainer, photo, title, toggle);
    }
    // Turns the failing id into its qualified resource name for the message. An id the resources
    // do not know makes getResourceName throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
