/*
 * Binds the fragment_dashboard_widget_info layout, whose root is a RelativeLayout, to typed
 * references for its views. inflate builds the tree and hands it to bind. bind checks each
 * required id in turn and, on the first one that is missing, throws with its resource name before
 * the private constructor can run.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

/**
 * Dashboard widget info view binder
 */
public final class FragmentDashboardWidgetInfoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView body;

  @NonNull
  public final AppCompatButton getStarted;

  @NonNull
  public final ImageView image;

  /**
   * Not a separate child: bind casts the root itself and stores it both here and as rootView, so
   * this field and getRoot() return the same object.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final TextView title;

  private FragmentDashboardWidgetInfoBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView body, @NonNull AppCompatButton getStarted, @NonNull ImageView image,
      @NonNull RelativeLayout root, @NonNull TextView title) {
    this.rootView = rootView;
    this.body = body;
    this.getStarted = getStarted;
    this.image = image;
    this.root = root;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardWidgetInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardWidgetInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is false here so that the inflater returns the new root rather than parent. The
    // addView call below needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_dashboard_widget_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardWidgetInfoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.body;
      TextView body = rootView.findViewById(id);
      if (body == null) {
        break missingId;
      }

      id = R.id.getStarted;
      AppCompatButton getStarted = rootView.findViewById(id);
      if (getStarted == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      // Cast instead of looked up because the root is this view. A root of another class throws
      // ClassCastException here, before title is checked.
      RelativeLayout root = (RelativeLayout) rootView;

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      return new FragmentDashboardWidgetInfoBinding((RelativeLayout) rootView, body, getStarted,
          image, root, title);
    }
    // id holds the lookup that returned null, and getResourceName turns it into a readable
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
