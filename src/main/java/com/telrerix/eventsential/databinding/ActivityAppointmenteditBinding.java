/*
 * Wraps the appointment-editing layout so callers reach its title, location and notes fields,
 * start and end buttons with their labels, scroll view and nested toolbar binding through typed
 * fields rather than repeated lookups. Both inflate overloads build the view tree and pass its
 * root to bind. bind finds each required child by id and stops at the first absent one; otherwise
 * it hands all of them to the private constructor. getRoot returns the root that bind received.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

public final class ActivityAppointmenteditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton endButton;

  @NonNull
  public final TextView endLabel;

  @NonNull
  public final TextInputEditText location;

  @NonNull
  public final TextInputLayout locationLayout;

  @NonNull
  public final TextInputEditText notes;

  @NonNull
  public final TextInputLayout notesLayout;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final AppCompatButton startButton;

  @NonNull
  public final TextView startLabel;

  @NonNull
  public final TextInputEditText title;

  @NonNull
  public final TextInputLayout titleLayout;

  /**
   * Held as a ToolbarBinding rather than a View, so the toolbar's own children are reached through
   * that nested binding.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityAppointmenteditBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton endButton, @NonNull TextView endLabel,
      @NonNull TextInputEditText location, @NonNull TextInputLayout locationLayout,
      @NonNull TextInputEditText notes, @NonNull TextInputLayout notesLayout,
      @NonNull ScrollView scrollView, @NonNull AppCompatButton startButton,
      @NonNull TextView startLabel, @NonNull TextInputEditText title,
      @NonNull TextInputLayout titleLayout, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.endButton = endButton;
    this.endLabel = endLabel;
    this.location = location;
    this.locationLayout = locationLayout;
    this.notes = notes;
    this.notesLayout = notesLayout;
    this.scrollView = scrollView;
    this.startButton = startButton;
    this.startLabel = startLabel;
    this.title = title;
    this.titleLayout = titleLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAppointmenteditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppointmenteditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout parameters are generated against it, but attaching
    // is always false here and done by hand below. That keeps the returned root equal to the
    // layout's top view rather than the parent.
    View root = inflater.inflate(R.layout.activity_appointmentedit, parent, false);
    // When attachToParent is true the parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAppointmenteditBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // The labeled block lets any failed lookup jump past the constructor call to the error path,
    // and id always holds the last id tried. For example, if endButton and endLabel are found but
    // location is not, id is R.id.location when control leaves the block.
    missingId: {
      id = R.id.endButton;
      AppCompatButton endButton = rootView.findViewById(id);
      if (endButton == null) {
        break missingId;
      }

      id = R.id.endLabel;
      TextView endLabel = rootView.findViewById(id);
      if (endLabel == null) {
        break missingId;
      }

      id = R.id.location;
      TextInputEditText location = rootView.findViewById(id);
      if (location == null) {
        break missingId;
      }

      id = R.id.locationLayout;
      TextInputLayout locationLayout = rootView.findViewById(id);
      if (locationLayout == null) {
        break missingId;
      }

      id = R.id.notes;
      TextInputEditText notes = rootView.findViewById(id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.notesLayout;
      TextInputLayout notesLayout = rootView.findViewById(id);
      if (notesLayout == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.startButton;
      AppCompatButton startButton = rootView.findViewById(id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.startLabel;
      TextView startLabel = rootView.findViewById(id);
      if (startLabel == null) {
        break missingId;
      }

      id = R.id.title;
      TextInputEditText title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.titleLayout;
      TextInputLayout titleLayout = rootView.findViewById(id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Looked up as a plain View because only ToolbarBinding.bind needs it; any exception from
      // that call propagates out of this method unchanged.
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // Reaching here means every lookup above returned non-null; a root that is not a
      // LinearLayout throws ClassCastException at this cast.
      return new ActivityAppointmenteditBinding((LinearLayout) rootView, endButton, endLabel,
          location, locationLayout, notes, notesLayout, scrollView, startButton, startLabel, title,
          titleLayout, binding_toolbar);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the exception text
    // names the absent view readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
