/*
 * Wraps the events list layout, rooted at a RelativeLayout, giving direct access to the recycler
 * view, the past and upcoming toggle tabs with their container, and the empty-state icon and text.
 * inflate creates the view tree and bind resolves each child by id, throwing with the missing id's
 * name if any is absent, so every field of a returned binding is non-null. The container field and
 * getRoot return the same root view.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.ESRecyclerView;

public final class FragmentEventsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final ImageView noItemsIcon;

  @NonNull
  public final TextView noItemsText;

  @NonNull
  public final ESRecyclerView recyclerView;

  @NonNull
  public final LinearLayout tabContainer;

  @NonNull
  public final ToggleButton tabPast;

  @NonNull
  public final ToggleButton tabUpcoming;

  private FragmentEventsBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout container,
      @NonNull ImageView noItemsIcon, @NonNull TextView noItemsText,
      @NonNull ESRecyclerView recyclerView, @NonNull LinearLayout tabContainer,
      @NonNull ToggleButton tabPast, @NonNull ToggleButton tabUpcoming) {
    this.rootView = rootView;
    this.container = container;
    this.noItemsIcon = noItemsIcon;
    this.noItemsText = noItemsText;
    this.recyclerView = recyclerView;
    this.tabContainer = tabContainer;
    this.tabPast = tabPast;
    this.tabUpcoming = tabUpcoming;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEventsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching gives the root the parent's layout
    // parameters; addView then attaches it only on request, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_events, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEventsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The layout's root itself serves as container, so no lookup or null check is needed; the
      // cast throws ClassCastException if the root is not a RelativeLayout.
      RelativeLayout container = (RelativeLayout) rootView;

      // Setting id before each lookup keeps the failing view's id available after the break.
      id = R.id.noItemsIcon;
      ImageView noItemsIcon = rootView.findViewById(id);
      if (noItemsIcon == null) {
        break missingId;
      }

      id = R.id.noItemsText;
      TextView noItemsText = rootView.findViewById(id);
      if (noItemsText == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      ESRecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tabContainer;
      LinearLayout tabContainer = rootView.findViewById(id);
      if (tabContainer == null) {
        break missingId;
      }

      id = R.id.tabPast;
      ToggleButton tabPast = rootView.findViewById(id);
      if (tabPast == null) {
        break missingId;
      }

      id = R.id.tabUpcoming;
      ToggleButton tabUpcoming = rootView.findViewById(id);
      if (tabUpcoming == null) {
        break missingId;
      }

      return new FragmentEventsBinding((RelativeLayout) rootView, container, noItemsIcon,
          noItemsText, recyclerView, tabContainer, tabPast, tabUpcoming);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the exception text
    // identifies which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
