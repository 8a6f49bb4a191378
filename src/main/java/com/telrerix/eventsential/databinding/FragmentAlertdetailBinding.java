/*
 * Binds the fragment_alertdetail layout to typed fields for its root container, date text, title
 * and web view. Inflate hands the new root to bind, which requires datestamp, title and webView
 * and throws a NullPointerException naming the first one missing.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class FragmentAlertdetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as the root view: bind casts the root into this field, so it always equals what
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView datestamp;

  @NonNull
  public final TextView title;

  @NonNull
  public final WebView webView;

  private FragmentAlertdetailBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull TextView datestamp, @NonNull TextView title,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.container = container;
    this.datestamp = datestamp;
    this.title = title;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAlertdetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAlertdetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done below by addView, which needs a non-null parent when attachToParent is
    // true; the inflater gets the parent only for layout params.
    View root = inflater.inflate(R.layout.fragment_alertdetail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAlertdetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Taken by casting the root rather than by id, so it needs no null check. Id is not yet
      // assigned here, which is allowed because no break comes before its first assignment. A root
      // that is not a LinearLayout throws ClassCastException before any lookup runs.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.datestamp;
      TextView datestamp = rootView.findViewById(id);
      if (datestamp == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      return new FragmentAlertdetailBinding((LinearLayout) rootView, container, datestamp, title,
          webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
