/*
 * Binds the manage-email layout: it finds twelve views by id and keeps them as non-null final
 * fields. One of these is the toolbar, wrapped by ToolbarBinding.bind. inflate loads
 * R.layout.activity_profile_manage_email without letting the inflater attach it, adds it to the
 * parent only when asked, then calls bind. bind either returns an instance or throws
 * NullPointerException naming the first id in its check order that was not found.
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

/**
 * Each field is set once in the constructor from a lookup that passed its null check, so none of
 * them can be null.
 */
public final class ActivityProfileManageEmailBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView email;

  @NonNull
  public final LinearLayout emailsContainer;

  @NonNull
  public final TextView instructions;

  /**
   * The three buttons are declared as AppCompatButton, so the lookup casts to that class and the
   * layout must give these ids a view assignable to it.
   */
  @NonNull
  public final AppCompatButton pendingDeleteButton;

  @NonNull
  public final LinearLayout pendingEmailOptionsContainer;

  @NonNull
  public final AppCompatButton pendingResendConfirmationButton;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView status;

  /**
   * Holds the wrapper ToolbarBinding.bind returned, not the toolbar view itself.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final AppCompatButton verifiedDeleteButton;

  @NonNull
  public final LinearLayout verifiedEmailOptionsContainer;

  @NonNull
  public final AppCompatButton verifiedMakePrimaryButton;

  /**
   * Private, so instances come only from bind once all twelve lookups have succeeded.
   */
  private ActivityProfileManageEmailBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView email, @NonNull LinearLayout emailsContainer,
      @NonNull TextView instructions, @NonNull AppCompatButton pendingDeleteButton,
      @NonNull LinearLayout pendingEmailOptionsContainer,
      @NonNull AppCompatButton pendingResendConfirmationButton, @NonNull ScrollView scrollView,
      @NonNull TextView status, @NonNull ToolbarBinding toolbar,
      @NonNull AppCompatButton verifiedDeleteButton,
      @NonNull LinearLayout verifiedEmailOptionsContainer,
      @NonNull AppCompatButton verifiedMakePrimaryButton) {
    this.rootView = rootView;
    this.email = email;
    this.emailsContainer = emailsContainer;
    this.instructions = instructions;
    this.pendingDeleteButton = pendingDeleteButton;
    this.pendingEmailOptionsContainer = pendingEmailOptionsContainer;
    this.pendingResendConfirmationButton = pendingResendConfirmationButton;
    this.scrollView = scrollView;
    this.status = status;
    this.toolbar = toolbar;
    this.verifiedDeleteButton = verifiedDeleteButton;
    this.verifiedEmailOptionsContainer = verifiedEmailOptionsContainer;
    this.verifiedMakePrimaryButton = verifiedMakePrimaryButton;
  }

  /**
   * Returns the root as RelativeLayout, matching the cast made in bind.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root is neither attached nor given parent layout params; attaching it is
   * left to the caller.
   */
  @NonNull
  public static ActivityProfileManageEmailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileManageEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so the returned view is the layout root itself
    // rather than the parent.
    View root = inflater.inflate(R.layout.activity_profile_manage_email, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order, so the error reports the earliest missing view in that order, not
   * all of them.
   */
  @NonNull
  public static ActivityProfileManageEmailBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Reaching the code after this block is possible only through a break, because the block ends
    // with a return.
    missingId: {
      id = R.id.email;
      TextView email = rootView.findViewById(id);
      if (email == null) {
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

      id = R.id.pendingDeleteButton;
      AppCompatButton pendingDeleteButton = rootView.findViewById(id);
      if (pendingDeleteButton == null) {
        break missingId;
      }

      id = R.id.pendingEmailOptionsContainer;
      LinearLayout pendingEmailOptionsContainer = rootView.findViewById(id);
      if (pendingEmailOptionsContainer == null) {
        break missingId;
      }

      id = R.id.pendingResendConfirmationButton;
      AppCompatButton pendingResendConfirmationButton = rootView.findViewById(id);
      if (pendingResendConfirmationButton == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = rootView.findViewById(id);
      if (status == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Looked up as a plain View because only ToolbarBinding.bind uses it.
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.verifiedDeleteButton;
      AppCompatButton verifiedDeleteButton = rootView.findViewById(id);
      if (verifiedDeleteButton == null) {
        break missingId;
      }

      id = R.id.verifiedEmailOptionsContainer;
      LinearLayout verifiedEmailOptionsContainer = rootView.findViewById(id);
      if (verifiedEmailOptionsContainer == null) {
        break missingId;
      }

      id = R.id.verifiedMakePrimaryButton;
      AppCompatButton verifiedMakePrimaryButton = rootView.findViewById(id);
      if (verifiedMakePrimaryButton == null) {
        break missingId;
      }

      // The RelativeLayout cast throws ClassCastException if the root is of another type, even
      // when every view was found.
      return new ActivityProfileManageEmailBinding((RelativeLayout) rootView, email, emailsContainer,
          instructions, pendingDeleteButton, pendingEmailOptionsContainer,
          pendingResendConfirmationButton, scrollView, status, binding_toolbar, verifiedDeleteButton,
          verifiedEmailOptionsContainer, verifiedMakePrimaryButton);
    }
    // id holds the last id tried; a missing status view, for example, leaves id at R.id.status,
    // and the message ends in id/status.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here keeps the @NonNull return true, since no partly filled binding is ever
    // returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
