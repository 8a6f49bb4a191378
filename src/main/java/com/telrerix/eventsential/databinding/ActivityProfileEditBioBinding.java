/*
 * Binds the bio edit layout, which needs only an EditText with id bio and a toolbar view, the
 * latter wrapped by ToolbarBinding.bind. inflate loads R.layout.activity_profile_edit_bio and
 * passes its root to bind, which returns an instance or throws NullPointerException naming the
 * missing id.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityProfileEditBioBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText bio;

  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityProfileEditBioBinding(@NonNull RelativeLayout rootView, @NonNull EditText bio,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.bio = bio;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileEditBioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileEditBioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the root; a non-null parent only supplies layout params, and
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_profile_edit_bio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileEditBioBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // bio is checked before toolbar, so when both are missing the message names bio.
      id = R.id.bio;
      EditText bio = rootView.findViewById(id);
      if (bio == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // Throws ClassCastException if the root passed in is not a RelativeLayout.
      return new ActivityProfileEditBioBinding((RelativeLayout) rootView, bio, binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
