/*
 * Holds typed references to the seven child views of the fragment_twitter layout and to its
 * RelativeLayout root. Both inflate overloads end in bind, which looks up each child by id in a
 * fixed order and builds the holder only when every lookup succeeds. The first lookup that finds
 * nothing stops the search, and its id becomes the message of a NullPointerException. The fields
 * are final and set once in the private constructor, so a holder always refers to the tree it was
 * bound from.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telrerix.eventsential.R;

public final class FragmentTwitterBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton fabCompose;

  @NonNull
  public final SwipeRefreshLayout listViewRefresh;

  @NonNull
  public final LinearLayout statusContainer;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final ListView twitterListView;

  @NonNull
  public final WebView twitterWebView;

  private FragmentTwitterBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton fabCompose, @NonNull SwipeRefreshLayout listViewRefresh,
      @NonNull LinearLayout statusContainer, @NonNull ImageView statusIcon,
      @NonNull TextView statusText, @NonNull ListView twitterListView,
      @NonNull WebView twitterWebView) {
    this.rootView = rootView;
    this.fabCompose = fabCompose;
    this.listViewRefresh = listViewRefresh;
    this.statusContainer = statusContainer;
    this.statusIcon = statusIcon;
    this.statusText = statusText;
    this.twitterListView = twitterListView;
    this.twitterWebView = twitterWebView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTwitterBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout parameters and stays detached until
    // the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTwitterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater never adds the root itself; the check below does that,
    // avoiding a second addView on the same parent.
    View root = inflater.inflate(R.layout.fragment_twitter, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here, so attaching callers must supply a
      // parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTwitterBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each step stores the id before its lookup, so a break leaves id naming the view that was
      // not found. If both statusIcon and twitterWebView were absent, the statusIcon check runs
      // first and its name is the one reported.
      id = R.id.fabCompose;
      FloatingActionButton fabCompose = rootView.findViewById(id);
      if (fabCompose == null) {
        break missingId;
      }

      id = R.id.listViewRefresh;
      SwipeRefreshLayout listViewRefresh = rootView.findViewById(id);
      if (listViewRefresh == null) {
        break missingId;
      }

      id = R.id.statusContainer;
      LinearLayout statusContainer = rootView.findViewById(id);
      if (statusContainer == null) {
        break missingId;
      }

      id = R.id.statusIcon;
      ImageView statusIcon = rootView.findViewById(id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = rootView.findViewById(id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.twitterListView;
      ListView twitterListView = rootView.findViewById(id);
      if (twitterListView == null) {
        break missingId;
      }

      id = R.id.twitterWebView;
      WebView twitterWebView = rootView.findViewById(id);
      if (twitterWebView == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned views; the cast then requires the layout root
      // to be a RelativeLayout.
      return new FragmentTwitterBinding((RelativeLayout) rootView, fabCompose, listViewRefresh,
          statusContainer, statusIcon, statusText, twitterListView, twitterWebView);
    }
    // getResourceName turns the numeric id into its package:type/name form, giving a readable name
    // in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
