/*
 * Binds the header_branded layout to a holder with a close button, a logo image, a text view and
 * the root itself. bind looks up three children by id and takes the header field directly from the
 * root, so that field needs no lookup and cannot be reported as missing. A missing child stops
 * bind at the first absent id and throws a NullPointerException naming that resource.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class HeaderBrandedBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton close;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView rider;

  private HeaderBrandedBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton close,
      @NonNull RelativeLayout header, @NonNull ImageView logo, @NonNull TextView rider) {
    this.rootView = rootView;
    this.close = close;
    this.header = header;
    this.logo = logo;
    this.rider = rider;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderBrandedBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root comes back unattached and without parent-based layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeaderBrandedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach; the following branch adds the root only when attachToParent is
    // true and then requires a non-null parent.
    View root = inflater.inflate(R.layout.header_branded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderBrandedBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Setting id before the lookup lets the break below report this exact resource.
      id = R.id.close;
      ImageButton close = rootView.findViewById(id);
      if (close == null) {
        break missingId;
      }

      // header is the root view itself, cast to RelativeLayout, so the header field and getRoot
      // return the same object.
      RelativeLayout header = (RelativeLayout) rootView;

      id = R.id.logo;
      ImageView logo = rootView.findViewById(id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.rider;
      TextView rider = rootView.findViewById(id);
      if (rider == null) {
        break missingId;
      }

      // The root is cast again here; both casts fail with ClassCastException if the layout root is
      // not a RelativeLayout.
      return new HeaderBrandedBinding((RelativeLayout) rootView, close, header, logo, rider);
    }
    // Only reached after a break, when id names the first child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
