/*
 * Binds the activity_org_identity_unlink layout to typed fields. The layout holds two containers
 * with help texts, an instruction text, a title, a submit button and an included toolbar. inflate
 * creates the view tree and passes its root to bind. bind resolves each child by id in
 * alphabetical order, wraps the toolbar in a ToolbarBinding and calls the private constructor. If
 * any lookup fails, no binding is built and bind throws with that id's resource name.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityOrgIdentityUnlinkBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * A LinearLayout so callers can fill it with child views at run time; bind only requires it to
   * exist.
   */
  @NonNull
  public final LinearLayout authContainer;

  @NonNull
  public final TextView authHelpText;

  @NonNull
  public final LinearLayout emailsContainer;

  @NonNull
  public final TextView emailsHelpText;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final AppCompatButton submit;

  @NonNull
  public final TextView title;

  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Parameter order must match the call in bind. Several share a type, such as the four TextView
   * arguments, so a swap still compiles but binds the wrong views.
   */
  private ActivityOrgIdentityUnlinkBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout authContainer, @NonNull TextView authHelpText,
      @NonNull LinearLayout emailsContainer, @NonNull TextView emailsHelpText,
      @NonNull TextView instructions, @NonNull AppCompatButton submit, @NonNull TextView title,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.authContainer = authContainer;
    this.authHelpText = authHelpText;
    this.emailsContainer = emailsContainer;
    this.emailsHelpText = emailsHelpText;
    this.instructions = instructions;
    this.submit = submit;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the RelativeLayout root that bind cast from the view it was given.
    return rootView;
  }

  @NonNull
  public static ActivityOrgIdentityUnlinkBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and attachToParent false, so the root is returned
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOrgIdentityUnlinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout root, not the parent. bind relies
    // on that root, both for its lookups and for the RelativeLayout cast.
    View root = inflater.inflate(R.layout.activity_org_identity_unlink, parent, false);
    // Requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOrgIdentityUnlinkBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    // Each lookup sets id before checking, so on an early exit id names the first missing view.
    // For example, if emailsContainer is absent, bind stops before looking up emailsHelpText and
    // reports emailsContainer.
    missingId: {
      id = R.id.authContainer;
      LinearLayout authContainer = rootView.findViewById(id);
      if (authContainer == null) {
        break missingId;
      }

      id = R.id.authHelpText;
      TextView authHelpText = rootView.findViewById(id);
      if (authHelpText == null) {
        break missingId;
      }

      id = R.id.emailsContainer;
      LinearLayout emailsContainer = rootView.findViewById(id);
      if (emailsContainer == null) {
        break missingId;
      }

      id = R.id.emailsHelpText;
      TextView emailsHelpText = rootView.findViewById(id);
      if (emailsHelpText == null) {
        break missingId;
      }

      id = R.id.instructions;
      TextView instructions = rootView.findViewById(id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.submit;
      AppCompatButton submit = rootView.findViewById(id);
      if (submit == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar's inner views are resolved by ToolbarBinding.bind; anything it throws
      // propagates directly rather than through the missing-id error below.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // A root that is not a RelativeLayout makes this cast throw a ClassCastException, even
      // though every id was found.
      return new ActivityOrgIdentityUnlinkBinding((RelativeLayout) rootView, authContainer,
          authHelpText, emailsContainer, emailsHelpText, instructions, submit, title,
          binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
