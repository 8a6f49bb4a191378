/*
 * Binds the fragment_timeline_comment_compose layout: a ScrollView root holding an avatar child
 * and an EditText. bind wraps the avatar child in AvatarBinding, looks up the EditText, and reuses
 * the root itself as scrollView, so rootView and scrollView are the same object. A missing avatar
 * or content view makes bind throw a NullPointerException naming the id.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class FragmentTimelineCommentComposeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final EditText content;

  @NonNull
  public final ScrollView scrollView;

  private FragmentTimelineCommentComposeBinding(@NonNull ScrollView rootView,
      @NonNull AvatarBinding avatar, @NonNull EditText content, @NonNull ScrollView scrollView) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.content = content;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTimelineCommentComposeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTimelineCommentComposeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_timeline_comment_compose, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTimelineCommentComposeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.avatar;
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.content;
      // Assigned as EditText, so the view under R.id.content must be an EditText or a subclass;
      // otherwise the failure is a ClassCastException, not the missing-view exception.
      EditText content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      // There is no id lookup for the scroll view: the root is cast directly, so this step never
      // reaches the missing-id branch.
      ScrollView scrollView = (ScrollView) rootView;

      return new FragmentTimelineCommentComposeBinding((ScrollView) rootView, binding_avatar,
          content, scrollView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
