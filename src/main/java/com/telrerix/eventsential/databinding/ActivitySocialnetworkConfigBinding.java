/*
 * Gives typed access to the views of the social network configuration layout, including text
 * inputs with their layouts and help texts, several buttons and an included toolbar. The inflate
 * methods load the layout and hand its root to bind, and bind can also be called on a root
 * inflated elsewhere. bind looks each view up in a fixed order and builds the binding only when
 * all thirteen are found. Otherwise it throws a NullPointerException naming the first missing ID.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

public final class ActivitySocialnetworkConfigBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton cancelButton;

  @NonNull
  public final AppCompatButton deleteButton;

  @NonNull
  public final TextView displayNameHelp;

  @NonNull
  public final TextInputEditText displayNameInput;

  @NonNull
  public final TextInputLayout displayNameLayout;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final AppCompatButton submitButton;

  /**
   * toolbar is a nested ToolbarBinding, not a view; the toolbar's own children are reached through
   * that binding's fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final TextView usernameHelp;

  @NonNull
  public final AppCompatButton usernameHelpButton;

  @NonNull
  public final TextInputEditText usernameInput;

  @NonNull
  public final TextInputLayout usernameLayout;

  private ActivitySocialnetworkConfigBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton cancelButton, @NonNull AppCompatButton deleteButton,
      @NonNull TextView displayNameHelp, @NonNull TextInputEditText displayNameInput,
      @NonNull TextInputLayout displayNameLayout, @NonNull TextView instructions,
      @NonNull ImageView logo, @NonNull AppCompatButton submitButton,
      @NonNull ToolbarBinding toolbar, @NonNull TextView usernameHelp,
      @NonNull AppCompatButton usernameHelpButton, @NonNull TextInputEditText usernameInput,
      @NonNull TextInputLayout usernameLayout) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.deleteButton = deleteButton;
    this.displayNameHelp = displayNameHelp;
    this.displayNameInput = displayNameInput;
    this.displayNameLayout = displayNameLayout;
    this.instructions = instructions;
    this.logo = logo;
    this.submitButton = submitButton;
    this.toolbar = toolbar;
    this.usernameHelp = usernameHelp;
    this.usernameHelpButton = usernameHelpButton;
    this.usernameInput = usernameInput;
    this.usernameLayout = usernameLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySocialnetworkConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, so the root is created detached and without
    // parent-derived layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySocialnetworkConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater, so the returned view is always the layout's
    // root, which bind needs to search from.
    View root = inflater.inflate(R.layout.activity_socialnetwork_config, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here, before any view is looked up.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySocialnetworkConfigBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, and the first null breaks out to the error path. A layout
    // missing several views therefore reports only the earliest one, for example cancelButton
    // before deleteButton.
    missingId: {
      id = R.id.cancelButton;
      AppCompatButton cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      AppCompatButton deleteButton = rootView.findViewById(id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.displayNameHelp;
      TextView displayNameHelp = rootView.findViewById(id);
      if (displayNameHelp == null) {
        break missingId;
      }

      id = R.id.displayNameInput;
      TextInputEditText displayNameInput = rootView.findViewById(id);
      if (displayNameInput == null) {
        break missingId;
      }

      id = R.id.displayNameLayout;
      TextInputLayout displayNameLayout = rootView.findViewById(id);
      if (displayNameLayout == null) {
        break missingId;
      }

      id = R.id.instructions;
      TextView instructions = rootView.findViewById(id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = rootView.findViewById(id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.submitButton;
      AppCompatButton submitButton = rootView.findViewById(id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar include is wrapped as soon as it is found, so a failure inside
      // ToolbarBinding.bind surfaces before usernameHelp and the later views are checked.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.usernameHelp;
      TextView usernameHelp = rootView.findViewById(id);
      if (usernameHelp == null) {
        break missingId;
      }

      id = R.id.usernameHelpButton;
      AppCompatButton usernameHelpButton = rootView.findViewById(id);
      if (usernameHelpButton == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      TextInputEditText usernameInput = rootView.findViewById(id);
      if (usernameInput == null) {
        break missingId;
      }

      id = R.id.usernameLayout;
      TextInputLayout usernameLayout = rootView.findViewById(id);
      if (usernameLayout == null) {
        break missingId;
      }

      // Casting the root to RelativeLayout happens only once all thirteen lookups have passed.
      return new ActivitySocialnetworkConfigBinding((RelativeLayout) rootView, cancelButton,
          deleteButton, displayNameHelp, displayNameInput, displayNameLayout, instructions, logo,
          submitButton, binding_toolbar, usernameHelp, usernameHelpButton, usernameInput,
          usernameLayout);
    }
    // id still holds the value of the lookup that failed, so the reported resource name matches
    // the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
