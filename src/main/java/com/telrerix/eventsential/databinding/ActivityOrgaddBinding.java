/*
 * Binds the activity_orgadd layout to typed fields. The layout holds a cancel button, a search
 * field with results and a no-results text, a search pane and an included toolbar. inflate builds
 * the tree and passes its root to bind. bind resolves each child by id, uses the root itself as
 * the container and wraps the toolbar in a ToolbarBinding. It returns a complete binding or throws
 * naming the first id not found.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityOrgaddBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton cancel;

  /**
   * Refers to the same object as rootView, so getRoot and container always return one view, and
   * changes through either field affect both.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final TextView noResults;

  @NonNull
  public final RecyclerView results;

  @NonNull
  public final EditText search;

  @NonNull
  public final RelativeLayout searchPane;

  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * container and rootView receive the same object from bind, so the constructor stores that root
   * twice.
   */
  private ActivityOrgaddBinding(@NonNull RelativeLayout rootView, @NonNull AppCompatButton cancel,
      @NonNull RelativeLayout container, @NonNull TextView noResults,
      @NonNull RecyclerView results, @NonNull EditText search, @NonNull RelativeLayout searchPane,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.container = container;
    this.noResults = noResults;
    this.results = results;
    this.search = search;
    this.searchPane = searchPane;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOrgaddBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, leaving the root without parent layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOrgaddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the layout root because attachToRoot is false; bind relies on that,
    // since it treats the root as the container.
    View root = inflater.inflate(R.layout.activity_orgadd, parent, false);
    // A true flag needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOrgaddBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    // Lookups run in alphabetical order of their ids, and the first one that fails ends the block.
    // The cast for container comes right after cancel, so a root that is not a RelativeLayout
    // throws a ClassCastException before noResults is even looked up.
    missingId: {
      id = R.id.cancel;
      AppCompatButton cancel = rootView.findViewById(id);
      if (cancel == null) {
        break missingId;
      }

      // The container is the root view itself.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.noResults;
      TextView noResults = rootView.findViewById(id);
      if (noResults == null) {
        break missingId;
      }

      id = R.id.results;
      RecyclerView results = rootView.findViewById(id);
      if (results == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = rootView.findViewById(id);
      if (search == null) {
        break missingId;
      }

      id = R.id.searchPane;
      RelativeLayout searchPane = rootView.findViewById(id);
      if (searchPane == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // The included toolbar becomes its own binding, and any exception from ToolbarBinding.bind
      // leaves this method unchanged.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // rootView is passed twice, once as the root and once as container.
      return new ActivityOrgaddBinding((RelativeLayout) rootView, cancel, container, noResults,
          results, search, searchPane, binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
