/*
 * Binds the appointment detail layout's views to typed fields, so callers reach its two buttons,
 * divider and three text views without doing their own lookups. Both inflate overloads build the
 * view tree and pass its root to bind. bind finds each child by ID, checks that it is present, and
 * only then calls the private constructor. If a view is absent, it throws a NullPointerException
 * that names the resource. The root ScrollView also serves as the scrollView field.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class FragmentAppointmentdetailBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AppCompatButton delete;

  @NonNull
  public final View divider;

  @NonNull
  public final AppCompatButton edit;

  @NonNull
  public final TextView notes;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * Only bind calls this, after every child has been found, so each stored reference is non-null.
   */
  private FragmentAppointmentdetailBinding(@NonNull ScrollView rootView,
      @NonNull AppCompatButton delete, @NonNull View divider, @NonNull AppCompatButton edit,
      @NonNull TextView notes, @NonNull ScrollView scrollView, @NonNull TextView subtitle,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.delete = delete;
    this.divider = divider;
    this.edit = edit;
    this.notes = notes;
    this.scrollView = scrollView;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as inflating with a null parent: the root gets no layout params from a container and is
   * attached nowhere.
   */
  @NonNull
  public static FragmentAppointmentdetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAppointmentdetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can create matching layout params, but attaching is
    // always done by hand below. With attachToParent true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.fragment_appointmentdetail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAppointmentdetailBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break leaves id holding the first view found
    // missing, checked in the order below.
    missingId: {
      id = R.id.delete;
      AppCompatButton delete = (AppCompatButton) rootView.findViewById(id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.edit;
      AppCompatButton edit = (AppCompatButton) rootView.findViewById(id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.notes;
      TextView notes = (TextView) rootView.findViewById(id);
      if (notes == null) {
        break missingId;
      }

      // The root itself is used as scrollView, so there is no lookup or null check. A root that is
      // not a ScrollView throws ClassCastException here, but only after delete, divider, edit and
      // notes have passed.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.subtitle;
      TextView subtitle = (TextView) rootView.findViewById(id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = (TextView) rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      return new FragmentAppointmentdetailBinding((ScrollView) rootView, delete, divider, edit,
          notes, scrollView, subtitle, title);
    }
    // Reached only through a break, so id is a child's ID, and getResourceName turns that integer
    // into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
