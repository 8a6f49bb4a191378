/*
 * Gives typed access to the views of the activity_hl_login layout: username and password inputs, a
 * passwordLayout, a submit button, a close button, header and footer containers, a logo and a
 * rider text view. inflate builds the tree and passes its root to bind. bind resolves each child
 * by ID and treats the root itself as the outer container. It constructs the binding only once
 * every lookup has succeeded, and otherwise throws naming the missing ID.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

public final class ActivityHlLoginBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton close;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final LinearLayout formFieldContainer;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final ImageView logo;

  /**
   * Refers to the same object as rootView; bind sets both from the one root view.
   */
  @NonNull
  public final RelativeLayout outerContainer;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final TextView rider;

  @NonNull
  public final AppCompatButton submitButton;

  @NonNull
  public final EditText usernameInput;

  private ActivityHlLoginBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton close,
      @NonNull LinearLayout footer, @NonNull LinearLayout formFieldContainer,
      @NonNull RelativeLayout header, @NonNull ImageView logo,
      @NonNull RelativeLayout outerContainer, @NonNull EditText passwordInput,
      @NonNull TextInputLayout passwordLayout, @NonNull TextView rider,
      @NonNull AppCompatButton submitButton, @NonNull EditText usernameInput) {
    this.rootView = rootView;
    this.close = close;
    this.footer = footer;
    this.formFieldContainer = formFieldContainer;
    this.header = header;
    this.logo = logo;
    this.outerContainer = outerContainer;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
    this.rider = rider;
    this.submitButton = submitButton;
    this.usernameInput = usernameInput;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHlLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHlLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets parent supply layout params, while the root
    // is added below at most once.
    View root = inflater.inflate(R.layout.activity_hl_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHlLoginBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress; after a break it identifies the first view, in the
    // order below, that was not found.
    int id;
    missingId: {
      id = R.id.close;
      ImageButton close = rootView.findViewById(id);
      if (close == null) {
        break missingId;
      }

      id = R.id.footer;
      LinearLayout footer = rootView.findViewById(id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.formFieldContainer;
      LinearLayout formFieldContainer = rootView.findViewById(id);
      if (formFieldContainer == null) {
        break missingId;
      }

      id = R.id.header;
      RelativeLayout header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = rootView.findViewById(id);
      if (logo == null) {
        break missingId;
      }

      // No lookup or null check is needed here, because the outer container is the root view
      // itself. If the root is not a RelativeLayout, the cast fails with ClassCastException rather
      // than a missing-view error.
      RelativeLayout outerContainer = (RelativeLayout) rootView;

      id = R.id.passwordInput;
      EditText passwordInput = rootView.findViewById(id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = rootView.findViewById(id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.rider;
      TextView rider = rootView.findViewById(id);
      if (rider == null) {
        break missingId;
      }

      id = R.id.submitButton;
      AppCompatButton submitButton = rootView.findViewById(id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      EditText usernameInput = rootView.findViewById(id);
      if (usernameInput == null) {
        break missingId;
      }

      // rootView is cast again for the private root field, so getRoot() and outerContainer return
      // the same RelativeLayout.
      return new ActivityHlLoginBinding((RelativeLayout) rootView, close, footer, formFieldContainer,
          header, logo, outerContainer, passwordInput, passwordLayout, rider, submitButton,
          usernameInput);
    }
    // Example: if passwordLayout is absent, id still equals R.id.passwordLayout here and the
    // message ends in id/passwordLayout. In that case close, footer, formFieldContainer, header,
    // logo and passwordInput were all found before it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
