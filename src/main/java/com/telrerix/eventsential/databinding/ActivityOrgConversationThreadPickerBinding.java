/*
 * Binds the activity_org_conversation_thread_picker layout: a list, a loading indicator and an
 * included toolbar, which is wrapped in its own ToolbarBinding. inflate creates the tree and calls
 * bind. bind resolves each id under the root and builds the binding through the private
 * constructor, or throws naming the first id it could not find.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityOrgConversationThreadPickerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView listView;

  @NonNull
  public final ProgressBar loading;

  /**
   * Nested binding for the included toolbar, built by ToolbarBinding.bind from the view found
   * under R.id.toolbar rather than held as a plain view.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityOrgConversationThreadPickerBinding(@NonNull RelativeLayout rootView,
      @NonNull ListView listView, @NonNull ProgressBar loading, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.listView = listView;
    this.loading = loading;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOrgConversationThreadPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOrgConversationThreadPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating never attaches; any attaching is done by the explicit addView below, so bind
    // always receives the layout's own root.
    View root = inflater.inflate(R.layout.activity_org_conversation_thread_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOrgConversationThreadPickerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    missingId: {
      id = R.id.listView;
      ListView listView = rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = rootView.findViewById(id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The toolbar is fetched as a plain View because only its presence is checked here. Its
      // inner views are resolved by ToolbarBinding.bind on the next line, and anything that call
      // throws passes straight out of this method.
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The cast needs the layout's top element to be a RelativeLayout; otherwise a
      // ClassCastException is thrown even though every lookup succeeded.
      return new ActivityOrgConversationThreadPickerBinding((RelativeLayout) rootView, listView,
          loading, binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
