/*
 * Binds the activity_note_entry layout: an EditText with ID notes and a toolbar wrapped in
 * ToolbarBinding, under a LinearLayout root. inflate creates the tree and hands its root to bind.
 * bind checks notes before toolbar and throws with the missing view's resource name if either
 * lookup returns null.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityNoteEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText notes;

  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityNoteEntryBinding(@NonNull LinearLayout rootView, @NonNull EditText notes,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.notes = notes;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNoteEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNoteEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets parent supply layout params, while the root
    // is added below at most once.
    View root = inflater.inflate(R.layout.activity_note_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNoteEntryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.notes;
      EditText notes = rootView.findViewById(id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The LinearLayout cast assumes the layout's root type; any other type fails with
      // ClassCastException.
      return new ActivityNoteEntryBinding((LinearLayout) rootView, notes, binding_toolbar);
    }
    // With notes absent, id is still R.id.notes here, so the message ends in id/notes and the
    // toolbar is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
