/*
 * Wraps the feed item detail layout, rooted at a LinearLayout, with the title, timestamp, preview
 * texts and container, a divider, a web view and two buttons. Either inflate overload creates the
 * tree and passes it to bind, which finds the nine children by id in a fixed order and throws
 * naming the first absent one. Every field of a returned binding is therefore non-null. The
 * container field is the root itself rather than a looked-up child.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class FragmentFeeditemdetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as the root returned by getRoot.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final AppCompatButton detailsButton;

  @NonNull
  public final View divider;

  @NonNull
  public final AppCompatButton linkButton;

  @NonNull
  public final TextView preview;

  @NonNull
  public final LinearLayout previewContainer;

  @NonNull
  public final TextView previewHeader;

  @NonNull
  public final TextView timestamp;

  @NonNull
  public final TextView title;

  @NonNull
  public final WebView webview;

  private FragmentFeeditemdetailBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull AppCompatButton detailsButton,
      @NonNull View divider, @NonNull AppCompatButton linkButton, @NonNull TextView preview,
      @NonNull LinearLayout previewContainer, @NonNull TextView previewHeader,
      @NonNull TextView timestamp, @NonNull TextView title, @NonNull WebView webview) {
    this.rootView = rootView;
    this.container = container;
    this.detailsButton = detailsButton;
    this.divider = divider;
    this.linkButton = linkButton;
    this.preview = preview;
    this.previewContainer = previewContainer;
    this.previewHeader = previewHeader;
    this.timestamp = timestamp;
    this.title = title;
    this.webview = webview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeeditemdetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeeditemdetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets the parent supply layout parameters without attaching; attaching happens
    // only through addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_feeditemdetail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeeditemdetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root doubles as container; casting it throws ClassCastException if the layout root is
      // not a LinearLayout, before any child is checked.
      LinearLayout container = (LinearLayout) rootView;

      // Lookups run in this order and stop at the first null, so with both divider and webview
      // absent the error names divider.
      id = R.id.detailsButton;
      AppCompatButton detailsButton = rootView.findViewById(id);
      if (detailsButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.linkButton;
      AppCompatButton linkButton = rootView.findViewById(id);
      if (linkButton == null) {
        break missingId;
      }

      id = R.id.preview;
      TextView preview = rootView.findViewById(id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.previewContainer;
      LinearLayout previewContainer = rootView.findViewById(id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.previewHeader;
      TextView previewHeader = rootView.findViewById(id);
      if (previewHeader == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = rootView.findViewById(id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.webview;
      // findViewById returns the WebView already created at inflation; this binding only keeps the
      // reference.
      WebView webview = rootView.findViewById(id);
      if (webview == null) {
        break missingId;
      }

      return new FragmentFeeditemdetailBinding((LinearLayout) rootView, container, detailsButton,
          divider, linkButton, preview, previewContainer, previewHeader, timestamp, title, webview);
    }
    // The message takes the resource name of id, the last id set before the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
