/*
 * Wraps the activity_eventauth_external layout, which holds a WebView plus two included
 * sub-layouts exposed as SnackbarBinding and ToolbarWithSpinnerBinding fields. inflate creates the
 * tree and passes its root to bind. bind checks snackbar, toolbar and webView in that order and
 * throws a NullPointerException naming the first one absent, so the private constructor only ever
 * receives non-null parts.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityEventauthExternalBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Nested binding for the included snackbar view. bind builds it before the toolbar is even
   * looked up.
   */
  @NonNull
  public final SnackbarBinding snackbar;

  @NonNull
  public final ToolbarWithSpinnerBinding toolbar;

  @NonNull
  public final WebView webView;

  private ActivityEventauthExternalBinding(@NonNull RelativeLayout rootView,
      @NonNull SnackbarBinding snackbar, @NonNull ToolbarWithSpinnerBinding toolbar,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.snackbar = snackbar;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEventauthExternalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEventauthExternalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params here. Attaching happens below, so bind gets the layout's
    // root and not the parent; a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_eventauth_external, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEventauthExternalBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    // A break skips the constructor and leaves id set to the lookup that failed, which the throw
    // below then names.
    missingId: {
      id = R.id.snackbar;
      View snackbar = rootView.findViewById(id);
      if (snackbar == null) {
        break missingId;
      }
      SnackbarBinding binding_snackbar = SnackbarBinding.bind(snackbar);

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarWithSpinnerBinding binding_toolbar = ToolbarWithSpinnerBinding.bind(toolbar);

      id = R.id.webView;
      WebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // The root is cast only after all three lookups pass, so a root of another type fails here
      // with ClassCastException.
      return new ActivityEventauthExternalBinding((RelativeLayout) rootView, binding_snackbar,
          binding_toolbar, webView);
    }
    // The message carries the resource name, of the form package:id/webView, rather than the raw
    // int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
