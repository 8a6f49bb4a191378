/*
 * Wraps the inflated navigation_menu_footer layout, a RelativeLayout root with a last-updated
 * label, a progress bar and an update button, in an object that holds those views as typed fields.
 * A caller gets an instance from inflate, which builds the view tree and passes it to bind, or
 * from bind on a view inflated elsewhere; bind either resolves all three ids or throws.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class NavigationMenuFooterBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView lastUpdatedLabel;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final AppCompatButton updateButton;

  private NavigationMenuFooterBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView lastUpdatedLabel, @NonNull ProgressBar progress,
      @NonNull AppCompatButton updateButton) {
    this.rootView = rootView;
    this.lastUpdatedLabel = lastUpdatedLabel;
    this.progress = progress;
    this.updateButton = updateButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationMenuFooterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root takes no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationMenuFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater even when attaching and adds the view itself below;
    // attachToParent set to true needs a non-null parent, because addView is called on it.
    View root = inflater.inflate(R.layout.navigation_menu_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationMenuFooterBinding bind(@NonNull View rootView) {
    int id;
    // Every break skips the return and lands on the throw, with id still holding the lookup that
    // failed, so only the first missing view in this order is reported; if progress and
    // updateButton are both absent, the message names progress.
    missingId: {
      id = R.id.lastUpdatedLabel;
      TextView lastUpdatedLabel = (TextView) rootView.findViewById(id);
      if (lastUpdatedLabel == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = (ProgressBar) rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.updateButton;
      AppCompatButton updateButton = (AppCompatButton) rootView.findViewById(id);
      if (updateButton == null) {
        break missingId;
      }

      return new NavigationMenuFooterBinding((RelativeLayout) rootView, lastUpdatedLabel, progress,
          updateButton);
    }
    // Turns the numeric id into its full resource name so the exception text identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
