/*
 * Holds typed references to the five child views of the listitem_related_resource row, whose root
 * is a RelativeLayout. Both inflate overloads end in bind. bind looks up title, description, a
 * disclosure image, a divider and a spacer, and builds an immutable instance only if all five
 * exist. Otherwise it throws a NullPointerException naming the first ID that is missing in lookup
 * order.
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

public final class ListitemRelatedResourceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView disclosure;

  @NonNull
  public final View divider;

  @NonNull
  public final View spacer;

  @NonNull
  public final TextView title;

  private ListitemRelatedResourceBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView description, @NonNull ImageView disclosure, @NonNull View divider,
      @NonNull View spacer, @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.disclosure = disclosure;
    this.divider = divider;
    this.spacer = spacer;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemRelatedResourceBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root, since no parent is given and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemRelatedResourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so attachment is a separate addView call when requested; a null
    // parent with attachToParent true throws NullPointerException there.
    View root = inflater.inflate(R.layout.listitem_related_resource, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemRelatedResourceBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order below decides which ID is reported when several are absent: if both
    // description and title are missing, the message names description.
    missingId: {
      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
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

      id = R.id.spacer;
      View spacer = rootView.findViewById(id);
      if (spacer == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast assumes a RelativeLayout root and throws ClassCastException otherwise.
      return new ListitemRelatedResourceBinding((RelativeLayout) rootView, description, disclosure,
          divider, spacer, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
