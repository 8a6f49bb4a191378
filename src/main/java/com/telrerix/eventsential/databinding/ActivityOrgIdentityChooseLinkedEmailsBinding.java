/*
 * Binds the activity_org_identity_choose_linked_emails layout to typed fields. The layout holds a
 * card with a message and a setup button, a container for email rows, instruction and title text,
 * a submit button, a scroll view and an included toolbar. inflate builds the tree and calls bind.
 * bind looks up each child under the root by id in alphabetical order and wraps the toolbar in a
 * ToolbarBinding. It returns a full binding or throws naming the first id that failed.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityOrgIdentityChooseLinkedEmailsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The card is a RelativeLayout found by its own id inside the root, distinct from rootView even
   * though both share that class.
   */
  @NonNull
  public final RelativeLayout authCard;

  @NonNull
  public final TextView authCardMessage;

  @NonNull
  public final AppCompatButton authSetup;

  /**
   * Held as a LinearLayout so callers can add or remove child views in it at run time; bind only
   * checks that it exists.
   */
  @NonNull
  public final LinearLayout emailsContainer;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final AppCompatButton submit;

  @NonNull
  public final TextView title;

  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityOrgIdentityChooseLinkedEmailsBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout authCard, @NonNull TextView authCardMessage,
      @NonNull AppCompatButton authSetup, @NonNull LinearLayout emailsContainer,
      @NonNull TextView instructions, @NonNull ScrollView scrollView,
      @NonNull AppCompatButton submit, @NonNull TextView title, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.authCard = authCard;
    this.authCardMessage = authCardMessage;
    this.authSetup = authSetup;
    this.emailsContainer = emailsContainer;
    this.instructions = instructions;
    this.scrollView = scrollView;
    this.submit = submit;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOrgIdentityChooseLinkedEmailsBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching; the caller must add getRoot to a window or
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOrgIdentityChooseLinkedEmailsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout's root, which bind needs.
    // Attaching, when asked for, happens by hand afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_org_identity_choose_linked_emails, parent,
        false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOrgIdentityChooseLinkedEmailsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    // The first id found missing ends the block, and later ids are not checked. For example, if
    // authSetup is absent, the error names authSetup even when submit is also missing.
    missingId: {
      id = R.id.authCard;
      RelativeLayout authCard = rootView.findViewById(id);
      if (authCard == null) {
        break missingId;
      }

      id = R.id.authCardMessage;
      TextView authCardMessage = rootView.findViewById(id);
      if (authCardMessage == null) {
        break missingId;
      }

      id = R.id.authSetup;
      AppCompatButton authSetup = rootView.findViewById(id);
      if (authSetup == null) {
        break missingId;
      }

      id = R.id.emailsContainer;
      LinearLayout emailsContainer = rootView.findViewById(id);
      if (emailsContainer == null) {
        break missingId;
      }

      id = R.id.instructions;
      TextView instructions = rootView.findViewById(id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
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
      // The toolbar's inner views are resolved by ToolbarBinding.bind, and any exception it raises
      // leaves this method directly, without the missing-id message below.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // rootView must be a RelativeLayout, or this cast throws a ClassCastException after all
      // lookups have succeeded.
      return new ActivityOrgIdentityChooseLinkedEmailsBinding((RelativeLayout) rootView, authCard,
          authCardMessage, authSetup, emailsContainer, instructions, scrollView, submit, title,
          binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
