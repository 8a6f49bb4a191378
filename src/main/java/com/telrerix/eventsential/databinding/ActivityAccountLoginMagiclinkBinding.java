/*
 * Binds the magic-link login layout to typed fields for its email entry and read-only email text,
 * its name inputs inside a create-account container, its instruction and privacy-policy texts, its
 * buttons, and the included branded header. The inflate overloads build the view tree and hand its
 * root to bind. bind resolves fourteen children by id in a fixed order and throws on the first one
 * that is absent. Only the header becomes a nested binding; every other child is stored as the
 * view found.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityAccountLoginMagiclinkBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton changeEmailAddress;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final LinearLayout createAccountContainer;

  /**
   * Typed as a plain EditText, so the layout may use any EditText subclass under this id.
   */
  @NonNull
  public final EditText emailInput;

  @NonNull
  public final LinearLayout emailInputContainer;

  @NonNull
  public final TextView emailReadOnly;

  @NonNull
  public final EditText familyName;

  @NonNull
  public final EditText givenName;

  /**
   * A nested binding built by HeaderBrandedBinding.bind from the view found under R.id.header,
   * rather than that raw view.
   */
  @NonNull
  public final HeaderBrandedBinding header;

  @NonNull
  public final AppCompatButton logout;

  @NonNull
  public final TextView magicLinkEmailInstructions;

  @NonNull
  public final TextView magicLinkNameInstructions;

  @NonNull
  public final TextView privacyPolicy;

  @NonNull
  public final AppCompatButton sendLink;

  /**
   * Private, so every instance comes from bind after all fourteen lookups have succeeded; no field
   * can hold null.
   */
  private ActivityAccountLoginMagiclinkBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton changeEmailAddress, @NonNull LinearLayout container,
      @NonNull LinearLayout createAccountContainer, @NonNull EditText emailInput,
      @NonNull LinearLayout emailInputContainer, @NonNull TextView emailReadOnly,
      @NonNull EditText familyName, @NonNull EditText givenName, @NonNull HeaderBrandedBinding header,
      @NonNull AppCompatButton logout, @NonNull TextView magicLinkEmailInstructions,
      @NonNull TextView magicLinkNameInstructions, @NonNull TextView privacyPolicy,
      @NonNull AppCompatButton sendLink) {
    this.rootView = rootView;
    this.changeEmailAddress = changeEmailAddress;
    this.container = container;
    this.createAccountContainer = createAccountContainer;
    this.emailInput = emailInput;
    this.emailInputContainer = emailInputContainer;
    this.emailReadOnly = emailReadOnly;
    this.familyName = familyName;
    this.givenName = givenName;
    this.header = header;
    this.logout = logout;
    this.magicLinkEmailInstructions = magicLinkEmailInstructions;
    this.magicLinkNameInstructions = magicLinkNameInstructions;
    this.privacyPolicy = privacyPolicy;
    this.sendLink = sendLink;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountLoginMagiclinkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountLoginMagiclinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params, since attach is false; this keeps the return
    // value as the inflated root instead of the parent.
    View root = inflater.inflate(R.layout.activity_account_login_magiclink, parent, false);
    if (attachToParent) {
      // If attachToParent is true and parent is null, this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountLoginMagiclinkBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.changeEmailAddress;
      AppCompatButton changeEmailAddress = rootView.findViewById(id);
      if (changeEmailAddress == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.createAccountContainer;
      LinearLayout createAccountContainer = rootView.findViewById(id);
      if (createAccountContainer == null) {
        break missingId;
      }

      id = R.id.emailInput;
      EditText emailInput = rootView.findViewById(id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.emailInputContainer;
      LinearLayout emailInputContainer = rootView.findViewById(id);
      if (emailInputContainer == null) {
        break missingId;
      }

      id = R.id.emailReadOnly;
      TextView emailReadOnly = rootView.findViewById(id);
      if (emailReadOnly == null) {
        break missingId;
      }

      id = R.id.familyName;
      EditText familyName = rootView.findViewById(id);
      if (familyName == null) {
        break missingId;
      }

      id = R.id.givenName;
      EditText givenName = rootView.findViewById(id);
      if (givenName == null) {
        break missingId;
      }

      id = R.id.header;
      // The include's root is fetched as a View and wrapped by HeaderBrandedBinding.bind next.
      // That call happens before logout and the later ids are searched.
      View header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }
      HeaderBrandedBinding headerBinding = HeaderBrandedBinding.bind(header);

      id = R.id.logout;
      AppCompatButton logout = rootView.findViewById(id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.magicLinkEmailInstructions;
      TextView magicLinkEmailInstructions = rootView.findViewById(id);
      if (magicLinkEmailInstructions == null) {
        break missingId;
      }

      id = R.id.magicLinkNameInstructions;
      TextView magicLinkNameInstructions = rootView.findViewById(id);
      if (magicLinkNameInstructions == null) {
        break missingId;
      }

      id = R.id.privacyPolicy;
      TextView privacyPolicy = rootView.findViewById(id);
      if (privacyPolicy == null) {
        break missingId;
      }

      id = R.id.sendLink;
      AppCompatButton sendLink = rootView.findViewById(id);
      if (sendLink == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only after every child is found, so a root of another
      // type throws ClassCastException here rather than the missing-view error.
      return new ActivityAccountLoginMagiclinkBinding((RelativeLayout) rootView, changeEmailAddress,
          container, createAccountContainer, emailInput, emailInputContainer, emailReadOnly,
          familyName, givenName, headerBinding, logout, magicLinkEmailInstructions,
          magicLinkNameInstructions, privacyPolicy, sendLink);
    }
    // id names the first failed lookup. If givenName and sendLink are both absent, the message
    // names givenName, because the block exits before sendLink is tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
