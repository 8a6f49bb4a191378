/*
 * Binds the activity_org_identity_auth layout, a form with several text inputs, a submit button, a
 * loading indicator and an included toolbar, to typed fields. inflate creates the tree from the
 * layout and passes its root to bind. bind resolves every child by id in alphabetical order of the
 * ids and wraps the toolbar in a ToolbarBinding. It then hands everything to the private
 * constructor. If any id is absent, no binding is built and a NullPointerException names the first
 * id that failed.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

public final class ActivityOrgIdentityAuthBinding implements ViewBinding {
  /**
   * Root of the layout, typed as LinearLayout because bind casts the given root to that class
   * before constructing.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView disclaimer;

  @NonNull
  public final LinearLayout formFieldContainer;

  /**
   * Each text input is held twice: the TextInputLayout wrapper and the TextInputEditText inside it
   * come from separate ids. The hint or error text shown by the wrapper is therefore set apart
   * from the text typed into the input.
   */
  @NonNull
  public final TextInputEditText generic1Input;

  @NonNull
  public final TextInputLayout generic1Layout;

  @NonNull
  public final TextInputEditText generic2Input;

  @NonNull
  public final TextInputLayout generic2Layout;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final LinearLayout loadingContainer;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final AppCompatButton submitButton;

  @NonNull
  public final TextView title;

  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final TextInputEditText usernameInput;

  @NonNull
  public final TextInputLayout usernameLayout;

  /**
   * Arguments are positional and several neighbours share a type, such as generic1Input and
   * generic2Input, or usernameLayout and passwordLayout. Reordering them at a call site still
   * compiles but swaps which view each field refers to.
   */
  private ActivityOrgIdentityAuthBinding(@NonNull LinearLayout rootView,
      @NonNull TextView disclaimer, @NonNull LinearLayout formFieldContainer,
      @NonNull TextInputEditText generic1Input, @NonNull TextInputLayout generic1Layout,
      @NonNull TextInputEditText generic2Input, @NonNull TextInputLayout generic2Layout,
      @NonNull TextView instructions, @NonNull LinearLayout loadingContainer,
      @NonNull TextInputEditText passwordInput, @NonNull TextInputLayout passwordLayout,
      @NonNull ProgressBar progress, @NonNull ScrollView scrollView,
      @NonNull AppCompatButton submitButton, @NonNull TextView title,
      @NonNull ToolbarBinding toolbar, @NonNull TextInputEditText usernameInput,
      @NonNull TextInputLayout usernameLayout) {
    this.rootView = rootView;
    this.disclaimer = disclaimer;
    this.formFieldContainer = formFieldContainer;
    this.generic1Input = generic1Input;
    this.generic1Layout = generic1Layout;
    this.generic2Input = generic2Input;
    this.generic2Layout = generic2Layout;
    this.instructions = instructions;
    this.loadingContainer = loadingContainer;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
    this.progress = progress;
    this.scrollView = scrollView;
    this.submitButton = submitButton;
    this.title = title;
    this.toolbar = toolbar;
    this.usernameInput = usernameInput;
    this.usernameLayout = usernameLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Narrows the ViewBinding return type to LinearLayout, so callers get the concrete root class
    // without casting.
    return rootView;
  }

  @NonNull
  public static ActivityOrgIdentityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attaching; the root then has no
    // parent-derived layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOrgIdentityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root itself, which bind requires.
    // The parent still supplies layout parameters when it is non-null.
    View root = inflater.inflate(R.layout.activity_org_identity_auth, parent, false);
    // A true flag with a null parent reaches addView on null and throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOrgIdentityAuthBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    // There are seventeen lookups, and each overwrites id before its check, so when the block is
    // left early id holds exactly the view that was not found. For example, if title is absent the
    // search stops there, and toolbar, usernameInput and usernameLayout are never looked up.
    missingId: {
      id = R.id.disclaimer;
      TextView disclaimer = rootView.findViewById(id);
      if (disclaimer == null) {
        break missingId;
      }

      id = R.id.formFieldContainer;
      LinearLayout formFieldContainer = rootView.findViewById(id);
      if (formFieldContainer == null) {
        break missingId;
      }

      id = R.id.generic1Input;
      TextInputEditText generic1Input = rootView.findViewById(id);
      if (generic1Input == null) {
        break missingId;
      }

      id = R.id.generic1Layout;
      TextInputLayout generic1Layout = rootView.findViewById(id);
      if (generic1Layout == null) {
        break missingId;
      }

      id = R.id.generic2Input;
      TextInputEditText generic2Input = rootView.findViewById(id);
      if (generic2Input == null) {
        break missingId;
      }

      id = R.id.generic2Layout;
      TextInputLayout generic2Layout = rootView.findViewById(id);
      if (generic2Layout == null) {
        break missingId;
      }

      id = R.id.instructions;
      TextView instructions = rootView.findViewById(id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.loadingContainer;
      LinearLayout loadingContainer = rootView.findViewById(id);
      if (loadingContainer == null) {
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

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.submitButton;
      AppCompatButton submitButton = rootView.findViewById(id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The toolbar lookup sits between title and usernameInput. ToolbarBinding.bind therefore
      // runs before the last two inputs are checked, and its result is dropped if one of them
      // turns out to be missing.
      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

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

      // Casting here means a layout whose top element is not a LinearLayout fails with a
      // ClassCastException only after every child lookup has passed.
      return new ActivityOrgIdentityAuthBinding((LinearLayout) rootView, disclaimer,
          formFieldContainer, generic1Input, generic1Layout, generic2Input, generic2Layout,
          instructions, loadingContainer, passwordInput, passwordLayout, progress, scrollView,
          submitButton, title, binding_toolbar, usernameInput, usernameLayout);
    }
    // getResourceName gives the "package:type/entry" form, for example
    // "com.telrerix.eventsential:id/title".
    String missingId = rootView.getResources().getResourceName(id);
    // The error type is NullPointerException, so code that wants to handle a layout missing one of
    // these views must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
