/*
 * Binds the dashboard widget configuration layout, a RelativeLayout root holding an instruction
 * text and a RecyclerView, to typed fields. inflate delegates to bind. bind requires both
 * children, checking instructions first and then myOrgs, and throws naming the first id it cannot
 * find.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class WidgetDashboardConfigureBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView instructions;

  /**
   * Only located here; no adapter or layout manager is attached by this class, so callers must set
   * those up on the view.
   */
  @NonNull
  public final RecyclerView myOrgs;

  private WidgetDashboardConfigureBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView instructions, @NonNull RecyclerView myOrgs) {
    this.rootView = rootView;
    this.instructions = instructions;
    this.myOrgs = myOrgs;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetDashboardConfigureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetDashboardConfigureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_dashboard_configure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetDashboardConfigureBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.instructions;
      TextView instructions = rootView.findViewById(id);
      if (instructions == null) {
        break missingId;
      }

      // Reached only when instructions was found. If this lookup fails, id equals R.id.myOrgs and
      // the message names it.
      id = R.id.myOrgs;
      RecyclerView myOrgs = rootView.findViewById(id);
      if (myOrgs == null) {
        break missingId;
      }

      // The root is cast after both lookups, so a root that is not a RelativeLayout fails with
      // ClassCastException rather than the missing-id exception.
      return new WidgetDashboardConfigureBinding((RelativeLayout) rootView, instructions, myOrgs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
