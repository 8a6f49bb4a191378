/*
 * Gives typed access to the views of the event_selection_modal layout. Inflate builds the tree and
 * passes its root to bind, which finds each required child by id and hands them all to the private
 * constructor. Any missing child stops bind with a NullPointerException naming the first id that
 * failed, so a returned binding never holds a null view.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

/**
 * Every field is final and set only by the private constructor, so one instance always refers to
 * the same views of one tree.
 */
public final class EventSelectionModalBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton close;

  @NonNull
  public final TextView dateAndLocation;

  @NonNull
  public final TextView description;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final FrameLayout header;

  @NonNull
  public final ImageView lock;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final AppCompatButton select;

  @NonNull
  public final TextView title;

  /**
   * Reached only from bind, after all nine lookups succeed.
   */
  private EventSelectionModalBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton close,
      @NonNull TextView dateAndLocation, @NonNull TextView description,
      @NonNull LinearLayout footer, @NonNull FrameLayout header, @NonNull ImageView lock,
      @NonNull ImageView logo, @NonNull AppCompatButton select, @NonNull TextView title) {
    this.rootView = rootView;
    this.close = close;
    this.dateAndLocation = dateAndLocation;
    this.description = description;
    this.footer = footer;
    this.header = header;
    this.lock = lock;
    this.logo = logo;
    this.select = select;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EventSelectionModalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, because addView is called on it. The parent is
   * still given to the inflater with attachment off, so layout params match the container while
   * the inflater returns the layout root, not the parent.
   */
  @NonNull
  public static EventSelectionModalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.event_selection_modal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EventSelectionModalBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Leaving the block only happens through a break, since it ends in a return, so the code after
    // it always sees the id of a failed lookup. Ids are checked in field order, so a layout
    // missing both logo and title reports logo.
    missingId: {
      id = R.id.close;
      ImageButton close = rootView.findViewById(id);
      if (close == null) {
        break missingId;
      }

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

      id = R.id.footer;
      LinearLayout footer = rootView.findViewById(id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.header;
      FrameLayout header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.lock;
      ImageView lock = rootView.findViewById(id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = rootView.findViewById(id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.select;
      AppCompatButton select = rootView.findViewById(id);
      if (select == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the root to be a RelativeLayout; any other root type fails with
      // ClassCastException here, after all lookups have passed.
      return new EventSelectionModalBinding((RelativeLayout) rootView, close, dateAndLocation,
          description, footer, header, lock, logo, select, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
