/*
 * Gives the conversation detail screen typed access to its message list, text input, send button
 * and the layouts around them. bind looks up each child by ID and builds the binding only if all
 * are present. Otherwise it throws a NullPointerException naming the first missing resource. Both
 * inflate overloads end in bind. The container field and the root are the same RelativeLayout.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class FragmentConversationdetailBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final ListView listView;

  @NonNull
  public final EditText messageInput;

  @NonNull
  public final AppCompatButton send;

  @NonNull
  public final RelativeLayout sendContainer;

  /**
   * Private, so instances come only from bind, which guarantees that every argument is non-null.
   */
  private FragmentConversationdetailBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout container, @NonNull ListView listView,
      @NonNull EditText messageInput, @NonNull AppCompatButton send,
      @NonNull RelativeLayout sendContainer) {
    this.rootView = rootView;
    this.container = container;
    this.listView = listView;
    this.messageInput = messageInput;
    this.send = send;
    this.sendContainer = sendContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConversationdetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent; the root is not attached and gets no container-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConversationdetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the next step. If attachToParent is true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.fragment_conversationdetail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConversationdetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // container is the root with no lookup, so this cast runs first. A root that is not a
      // RelativeLayout throws ClassCastException before any child is checked.
      RelativeLayout container = (RelativeLayout) rootView;

      // The checks run listView, messageInput, send, then sendContainer, and id always holds the
      // ID just looked up so the error message can name it.
      id = R.id.listView;
      ListView listView = (ListView) rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.messageInput;
      EditText messageInput = (EditText) rootView.findViewById(id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.send;
      AppCompatButton send = (AppCompatButton) rootView.findViewById(id);
      if (send == null) {
        break missingId;
      }

      id = R.id.sendContainer;
      RelativeLayout sendContainer = (RelativeLayout) rootView.findViewById(id);
      if (sendContainer == null) {
        break missingId;
      }

      return new FragmentConversationdetailBinding((RelativeLayout) rootView, container, listView,
          messageInput, send, sendContainer);
    }
    // Reached only by a break, so the reported name belongs to the first missing child, never to
    // the root.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
