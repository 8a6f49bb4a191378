/*
 * Binds the dashboard widget layout, a FrameLayout root holding badges, cells, icons, logos and
 * two alternative containers, to typed final fields. Both inflate overloads end in bind. bind
 * resolves twelve child ids in a fixed order and throws at the first one missing, naming it. A
 * binding therefore exists only when every listed view is present, and each field keeps pointing
 * at the view found during bind.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class WidgetDashboardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView badge2;

  @NonNull
  public final TextView badge3;

  @NonNull
  public final TextView badge4;

  /**
   * The four cells are all FrameLayouts; bind matches them purely by id, so how deeply they are
   * nested under the root does not matter.
   */
  @NonNull
  public final FrameLayout cell1;

  @NonNull
  public final FrameLayout cell2;

  @NonNull
  public final FrameLayout cell3;

  @NonNull
  public final FrameLayout cell4;

  @NonNull
  public final ImageView icon2;

  @NonNull
  public final ImageView logo1;

  @NonNull
  public final ImageView logoNo360;

  /**
   * Both this container and widgetNo360Container are required by bind, so a layout variant that
   * omits either one cannot be bound at all.
   */
  @NonNull
  public final LinearLayout widget360Container;

  @NonNull
  public final FrameLayout widgetNo360Container;

  private WidgetDashboardBinding(@NonNull FrameLayout rootView, @NonNull TextView badge2,
      @NonNull TextView badge3, @NonNull TextView badge4, @NonNull FrameLayout cell1,
      @NonNull FrameLayout cell2, @NonNull FrameLayout cell3, @NonNull FrameLayout cell4,
      @NonNull ImageView icon2, @NonNull ImageView logo1, @NonNull ImageView logoNo360,
      @NonNull LinearLayout widget360Container, @NonNull FrameLayout widgetNo360Container) {
    this.rootView = rootView;
    this.badge2 = badge2;
    this.badge3 = badge3;
    this.badge4 = badge4;
    this.cell1 = cell1;
    this.cell2 = cell2;
    this.cell3 = cell3;
    this.cell4 = cell4;
    this.icon2 = icon2;
    this.logo1 = logo1;
    this.logoNo360 = logoNo360;
    this.widget360Container = widget360Container;
    this.widgetNo360Container = widgetNo360Container;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetDashboardBinding bind(@NonNull View rootView) {
    // Lookups run in field order, and id is updated before each one. Example: if badge2 through
    // cell4 are found but icon2 is absent, the block exits with id equal to R.id.icon2. The
    // exception then names icon2, and logo1, logoNo360 and both containers are never searched for.
    int id;
    missingId: {
      id = R.id.badge2;
      TextView badge2 = rootView.findViewById(id);
      if (badge2 == null) {
        break missingId;
      }

      id = R.id.badge3;
      TextView badge3 = rootView.findViewById(id);
      if (badge3 == null) {
        break missingId;
      }

      id = R.id.badge4;
      TextView badge4 = rootView.findViewById(id);
      if (badge4 == null) {
        break missingId;
      }

      id = R.id.cell1;
      FrameLayout cell1 = rootView.findViewById(id);
      if (cell1 == null) {
        break missingId;
      }

      id = R.id.cell2;
      FrameLayout cell2 = rootView.findViewById(id);
      if (cell2 == null) {
        break missingId;
      }

      id = R.id.cell3;
      FrameLayout cell3 = rootView.findViewById(id);
      if (cell3 == null) {
        break missingId;
      }

      id = R.id.cell4;
      FrameLayout cell4 = rootView.findViewById(id);
      if (cell4 == null) {
        break missingId;
      }

      id = R.id.icon2;
      ImageView icon2 = rootView.findViewById(id);
      if (icon2 == null) {
        break missingId;
      }

      id = R.id.logo1;
      ImageView logo1 = rootView.findViewById(id);
      if (logo1 == null) {
        break missingId;
      }

      id = R.id.logoNo360;
      ImageView logoNo360 = rootView.findViewById(id);
      if (logoNo360 == null) {
        break missingId;
      }

      id = R.id.widget360Container;
      LinearLayout widget360Container = rootView.findViewById(id);
      if (widget360Container == null) {
        break missingId;
      }

      id = R.id.widgetNo360Container;
      FrameLayout widgetNo360Container = rootView.findViewById(id);
      if (widgetNo360Container == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after all twelve lookups succeed, so a root of
      // another type produces a ClassCastException rather than a missing-id message.
      return new WidgetDashboardBinding((FrameLayout) rootView, badge2, badge3, badge4, cell1, cell2,
          cell3, cell4, icon2, logo1, logoNo360, widget360Container, widgetNo360Container);
    }
    // The numeric id left by the failed lookup is converted to its resource name so the message
    // identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
