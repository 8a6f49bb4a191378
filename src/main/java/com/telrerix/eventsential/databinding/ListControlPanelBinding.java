/*
 * Binds the list_control_panel layout, whose root is the custom ListControlPanel, to a holder with
 * sixteen typed views. inflate builds the tree and calls bind, which looks up fifteen children by
 * id in a fixed order. The controlPanel field is the root itself, taken by a cast rather than a
 * lookup. The holder is created only when every lookup finds a view; otherwise bind throws a
 * NullPointerException naming the first id that was missing. Fields are final and set once in the
 * private constructor.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.ListControlPanel;

public final class ListControlPanelBinding implements ViewBinding {
  @NonNull
  private final ListControlPanel rootView;

  @NonNull
  public final LinearLayout activeFiltersContainer;

  @NonNull
  public final TextView agenda;

  @NonNull
  public final LinearLayout container;

  /**
   * The same object as rootView, so writing through controlPanel or through getRoot affects one
   * view.
   */
  @NonNull
  public final ListControlPanel controlPanel;

  @NonNull
  public final TextView filtersBadge;

  @NonNull
  public final LinearLayout filtersContainer;

  @NonNull
  public final ImageView filtersIcon;

  @NonNull
  public final TextView filtersLabel;

  @NonNull
  public final TextView notes;

  @NonNull
  public final EditText search;

  @NonNull
  public final ImageView searchCancel;

  @NonNull
  public final LinearLayout searchContainer;

  @NonNull
  public final ImageView searchIcon;

  @NonNull
  public final LinearLayout sortContainer;

  @NonNull
  public final ImageView sortIcon;

  @NonNull
  public final TextView sortLabel;

  private ListControlPanelBinding(@NonNull ListControlPanel rootView,
      @NonNull LinearLayout activeFiltersContainer, @NonNull TextView agenda,
      @NonNull LinearLayout container, @NonNull ListControlPanel controlPanel,
      @NonNull TextView filtersBadge, @NonNull LinearLayout filtersContainer,
      @NonNull ImageView filtersIcon, @NonNull TextView filtersLabel, @NonNull TextView notes,
      @NonNull EditText search, @NonNull ImageView searchCancel,
      @NonNull LinearLayout searchContainer, @NonNull ImageView searchIcon,
      @NonNull LinearLayout sortContainer, @NonNull ImageView sortIcon,
      @NonNull TextView sortLabel) {
    this.rootView = rootView;
    this.activeFiltersContainer = activeFiltersContainer;
    this.agenda = agenda;
    this.container = container;
    this.controlPanel = controlPanel;
    this.filtersBadge = filtersBadge;
    this.filtersContainer = filtersContainer;
    this.filtersIcon = filtersIcon;
    this.filtersLabel = filtersLabel;
    this.notes = notes;
    this.search = search;
    this.searchCancel = searchCancel;
    this.searchContainer = searchContainer;
    this.searchIcon = searchIcon;
    this.sortContainer = sortContainer;
    this.sortIcon = sortIcon;
    this.sortLabel = sortLabel;
  }

  @Override
  @NonNull
  public ListControlPanel getRoot() {
    return rootView;
  }

  @NonNull
  public static ListControlPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the full form with a null parent, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListControlPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so the attachToParent branch below is the only place the
    // root is added.
    View root = inflater.inflate(R.layout.list_control_panel, parent, false);
    if (attachToParent) {
      // This throws if parent is null while attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListControlPanelBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each id is stored before its lookup, so after a break it names the failed view. If
      // sortIcon and sortLabel were both absent, sortIcon is checked first and is the one
      // reported.
      id = R.id.activeFiltersContainer;
      LinearLayout activeFiltersContainer = rootView.findViewById(id);
      if (activeFiltersContainer == null) {
        break missingId;
      }

      id = R.id.agenda;
      TextView agenda = rootView.findViewById(id);
      if (agenda == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      // No lookup is needed here because the root is the panel; the cast throws ClassCastException
      // if the layout root is another type.
      ListControlPanel controlPanel = (ListControlPanel) rootView;

      id = R.id.filtersBadge;
      TextView filtersBadge = rootView.findViewById(id);
      if (filtersBadge == null) {
        break missingId;
      }

      id = R.id.filtersContainer;
      LinearLayout filtersContainer = rootView.findViewById(id);
      if (filtersContainer == null) {
        break missingId;
      }

      id = R.id.filtersIcon;
      ImageView filtersIcon = rootView.findViewById(id);
      if (filtersIcon == null) {
        break missingId;
      }

      id = R.id.filtersLabel;
      TextView filtersLabel = rootView.findViewById(id);
      if (filtersLabel == null) {
        break missingId;
      }

      id = R.id.notes;
      TextView notes = rootView.findViewById(id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.search;
      // search is typed as EditText, so the view with this id must be an EditText or a subclass of
      // it.
      EditText search = rootView.findViewById(id);
      if (search == null) {
        break missingId;
      }

      id = R.id.searchCancel;
      ImageView searchCancel = rootView.findViewById(id);
      if (searchCancel == null) {
        break missingId;
      }

      id = R.id.searchContainer;
      LinearLayout searchContainer = rootView.findViewById(id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.searchIcon;
      ImageView searchIcon = rootView.findViewById(id);
      if (searchIcon == null) {
        break missingId;
      }

      id = R.id.sortContainer;
      LinearLayout sortContainer = rootView.findViewById(id);
      if (sortContainer == null) {
        break missingId;
      }

      id = R.id.sortIcon;
      ImageView sortIcon = rootView.findViewById(id);
      if (sortIcon == null) {
        break missingId;
      }

      id = R.id.sortLabel;
      TextView sortLabel = rootView.findViewById(id);
      if (sortLabel == null) {
        break missingId;
      }

      // All fifteen lookups succeeded; the root is cast once more to fill the private rootView
      // field.
      return new ListControlPanelBinding((ListControlPanel) rootView, activeFiltersContainer,
          agenda, container, controlPanel, filtersBadge, filtersContainer, filtersIcon, filtersLabel,
          notes, search, searchCancel, searchContainer, searchIcon, sortContainer, sortIcon,
          sortLabel);
    }
    // The integer id is resolved to its resource name so the error message identifies the view by
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
