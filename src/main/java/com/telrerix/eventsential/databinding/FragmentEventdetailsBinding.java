/*
 * Wraps the event details layout, rooted at a ScrollView, exposing its title, date-and-location
 * and description texts, logo, header and containers. inflate builds the tree and passes it to
 * bind, which splits children into two kinds. Required views are checked one by one and reported
 * by id if absent. Optional views are fetched without a check, so their fields can be null. Code
 * reading any @Nullable field must check it first.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.ScalableImageView;

public final class FragmentEventdetailsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView dateAndLocation;

  @NonNull
  public final TextView description;

  @Nullable
  public final TextView descriptionHeader;

  @Nullable
  public final LinearLayout eventInfoContainer;

  @Nullable
  public final LinearLayout eventInfoContainer1;

  @NonNull
  public final TextView eventInfoHeader;

  @Nullable
  public final View eventInfoSeparator;

  @Nullable
  public final RelativeLayout headerContainer;

  @NonNull
  public final LinearLayout innerContainer;

  @NonNull
  public final ScalableImageView logo;

  @Nullable
  public final AppCompatButton more;

  @Nullable
  public final ImageView secondaryPhoto;

  @NonNull
  public final TextView title;

  private FragmentEventdetailsBinding(@NonNull ScrollView rootView,
      @NonNull TextView dateAndLocation, @NonNull TextView description,
      @Nullable TextView descriptionHeader, @Nullable LinearLayout eventInfoContainer,
      @Nullable LinearLayout eventInfoContainer1, @NonNull TextView eventInfoHeader,
      @Nullable View eventInfoSeparator, @Nullable RelativeLayout headerContainer,
      @NonNull LinearLayout innerContainer, @NonNull ScalableImageView logo,
      @Nullable AppCompatButton more, @Nullable ImageView secondaryPhoto, @NonNull TextView title) {
    this.rootView = rootView;
    this.dateAndLocation = dateAndLocation;
    this.description = description;
    this.descriptionHeader = descriptionHeader;
    this.eventInfoContainer = eventInfoContainer;
    this.eventInfoContainer1 = eventInfoContainer1;
    this.eventInfoHeader = eventInfoHeader;
    this.eventInfoSeparator = eventInfoSeparator;
    this.headerContainer = headerContainer;
    this.innerContainer = innerContainer;
    this.logo = logo;
    this.more = more;
    this.secondaryPhoto = secondaryPhoto;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEventdetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEventdetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching happens in the addView call,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_eventdetails, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEventdetailsBinding bind(@NonNull View rootView) {
    // Views missing from some layout variants are optional and may stay null.
    int id;
    // Each required lookup first stores its id in id, and a null result breaks out of this block
    // to the throw below, which names that id. Optional lookups pass their id inline and leave id
    // untouched, so they are never the one reported.
    missingId: {
      id = R.id.dateAndLocation;
      TextView dateAndLocation = rootView.findViewById(id);
      if (dateAndLocation == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      // No check here: a missing header leaves the field null and binding continues with the next
      // view.
      TextView descriptionHeader = rootView.findViewById(R.id.descriptionHeader);

      LinearLayout eventInfoContainer = rootView.findViewById(R.id.eventInfoContainer);

      LinearLayout eventInfoContainer1 = rootView.findViewById(R.id.eventInfoContainer);

      id = R.id.eventInfoHeader;
      TextView eventInfoHeader = rootView.findViewById(id);
      if (eventInfoHeader == null) {
        break missingId;
      }

      View eventInfoSeparator = rootView.findViewById(R.id.eventInfoSeparator);

      RelativeLayout headerContainer = rootView.findViewById(R.id.headerContainer);

      id = R.id.innerContainer;
      LinearLayout innerContainer = rootView.findViewById(id);
      if (innerContainer == null) {
        break missingId;
      }

      id = R.id.logo;
      ScalableImageView logo = rootView.findViewById(id);
      if (logo == null) {
        break missingId;
      }

      AppCompatButton more = rootView.findViewById(R.id.more);

      ImageView secondaryPhoto = rootView.findViewById(R.id.secondaryPhoto);

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; a different root type throws
      // ClassCastException here rather than the missing-view error.
      return new FragmentEventdetailsBinding((ScrollView) rootView, dateAndLocation, description,
          descriptionHeader, eventInfoContainer, eventInfoContainer1, eventInfoHeader,
          eventInfoSeparator, headerContainer, innerContainer, logo, more, secondaryPhoto, title);
    }
    // Reached only via break; for example, when title is absent id is R.id.title and the message
    // ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
