/*
 * Wraps the account login layout in a binding with typed fields for its email and password inputs
 * and their layouts, its buttons, its privacy-policy text and containers, and the included branded
 * header. The inflate overloads build the view tree and pass its root to bind. bind resolves each
 * child by id in a fixed order and throws, naming the first one it cannot find. The header is the
 * only child stored as a nested binding; every other child is kept as the view that was found.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

public final class ActivityAccountLoginBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final RelativeLayout footer;

  @NonNull
  public final AppCompatButton forgotPasswordButton;

  /**
   * A nested binding for the included header, built by HeaderBrandedBinding.bind from the view
   * found under R.id.header.
   */
  @NonNull
  public final HeaderBrandedBinding header;

  @NonNull
  public final AppCompatButton logoutButton;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final TextView privacyPolicy;

  @NonNull
  public final AppCompatButton submitButton;

  /**
   * Private, so instances come only from bind, which checks every view argument for null before
   * calling this.
   */
  private ActivityAccountLoginBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout container, @NonNull TextInputEditText emailInput,
      @NonNull TextInputLayout emailLayout, @NonNull RelativeLayout footer,
      @NonNull AppCompatButton forgotPasswordButton, @NonNull HeaderBrandedBinding header,
      @NonNull AppCompatButton logoutButton, @NonNull TextInputEditText passwordInput,
      @NonNull TextInputLayout passwordLayout, @NonNull TextView privacyPolicy,
      @NonNull AppCompatButton submitButton) {
    this.rootView = rootView;
    this.container = container;
    this.emailInput = emailInput;
    this.emailLayout = emailLayout;
    this.footer = footer;
    this.forgotPasswordButton = forgotPasswordButton;
    this.header = header;
    this.logoutButton = logoutButton;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
    this.privacyPolicy = privacyPolicy;
    this.submitButton = submitButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; because attach is false, the inflated root itself is
    // returned and attaching is left to the next step.
    View root = inflater.inflate(R.layout.activity_account_login, parent, false);
    if (attachToParent) {
      // A true attachToParent combined with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountLoginBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.container;
      RelativeLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.emailInput;
      TextInputEditText emailInput = rootView.findViewById(id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.emailLayout;
      TextInputLayout emailLayout = rootView.findViewById(id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.footer;
      RelativeLayout footer = rootView.findViewById(id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.forgotPasswordButton;
      AppCompatButton forgotPasswordButton = rootView.findViewById(id);
      if (forgotPasswordButton == null) {
        break missingId;
      }

      id = R.id.header;
      // Looked up as a plain View and handed to HeaderBrandedBinding.bind on the next line. The
      // lookups after it run only once that call returns.
      View header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }
      HeaderBrandedBinding headerBinding = HeaderBrandedBinding.bind(header);

      id = R.id.logoutButton;
      AppCompatButton logoutButton = rootView.findViewById(id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = rootView.findViewById(id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = rootView.findViewById(id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.privacyPolicy;
      TextView privacyPolicy = rootView.findViewById(id);
      if (privacyPolicy == null) {
        break missingId;
      }

      id = R.id.submitButton;
      AppCompatButton submitButton = rootView.findViewById(id);
      if (submitButton == null) {
        break missingId;
      }

      // Reaching this line means all eleven lookups found a view. The root is then cast to
      // RelativeLayout, so a root of any other type throws ClassCastException even when every
      // child exists.
      return new ActivityAccountLoginBinding((RelativeLayout) rootView, container, emailInput,
          emailLayout, footer, forgotPasswordButton, headerBinding, logoutButton, passwordInput,
          passwordLayout, privacyPolicy, submitButton);
    }
    // id still holds the first id whose lookup returned null, because the block exits at that
    // check. For example, with footer and privacyPolicy both absent, the message names footer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
