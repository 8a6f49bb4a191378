/*
 * Binds the conversations list screen: a floating compose button, a list view and an empty-state
 * text view inside a RelativeLayout root. inflate builds the tree and hands the root to bind. bind
 * looks up each child by ID, stops at the first absent one and throws a NullPointerException
 * naming it. When all are found, it returns a binding whose mainContent field is the root itself.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telrerix.eventsential.R;

public final class FragmentConversationsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton compose;

  @NonNull
  public final ListView listView;

  @NonNull
  public final RelativeLayout mainContent;

  @NonNull
  public final TextView noItems;

  /**
   * Private, so bind is the only source of instances, and it passes only non-null views.
   */
  private FragmentConversationsBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton compose, @NonNull ListView listView,
      @NonNull RelativeLayout mainContent, @NonNull TextView noItems) {
    this.rootView = rootView;
    this.compose = compose;
    this.listView = listView;
    this.mainContent = mainContent;
    this.noItems = noItems;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConversationsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConversationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout params here. Attaching is manual, and passing true with a
    // null parent throws from addView.
    View root = inflater.inflate(R.layout.fragment_conversations, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConversationsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.compose;
      // findViewById returns a plain View, so a view with this ID of another type throws
      // ClassCastException instead of reaching the null check.
      FloatingActionButton compose = (FloatingActionButton) rootView.findViewById(id);
      if (compose == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = (ListView) rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      // mainContent needs no null check because it is the root passed in, not a looked-up child.
      RelativeLayout mainContent = (RelativeLayout) rootView;

      id = R.id.noItems;
      TextView noItems = (TextView) rootView.findViewById(id);
      if (noItems == null) {
        break missingId;
      }

      return new FragmentConversationsBinding((RelativeLayout) rootView, compose, listView,
          mainContent, noItems);
    }
    // id still holds the value set just before the failed lookup, for example R.id.noItems if only
    // that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
