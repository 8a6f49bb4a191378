/*
 * Binds the contact-us form: first name, last name, email and message edit texts with their input
 * layouts, a radio group and five message-type radio buttons, attachment controls, send and cancel
 * buttons, a heading and the nested toolbar binding. inflate builds the tree and passes its root
 * to bind. bind resolves all twenty-one children by id in the order their names sort and
 * constructs the binding only after every lookup succeeds. If any lookup fails it throws naming
 * the first absent view, so a half-filled binding never reaches the caller.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

public final class ActivityContactUsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton addAttachment;

  @NonNull
  public final TextView attachmentsLabel;

  @NonNull
  public final AppCompatButton cancel;

  @NonNull
  public final TextInputEditText emailInput;

  /**
   * The Material TextInputLayout fields are kept apart from the TextInputEditText fields; in that
   * library, hints and error text are set on the layout rather than on the edit text.
   */
  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextInputEditText firstNameInput;

  @NonNull
  public final TextInputLayout firstNameLayout;

  @NonNull
  public final TextView heading;

  @NonNull
  public final TextInputEditText lastNameInput;

  @NonNull
  public final TextInputLayout lastNameLayout;

  @NonNull
  public final TextInputEditText message;

  @NonNull
  public final TextInputLayout messageLayout;

  @NonNull
  public final LinearLayout nameContainer;

  @NonNull
  public final AppCompatButton send;

  /**
   * A nested ToolbarBinding rather than a raw View, so toolbar children are reached through its
   * own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final AppCompatRadioButton typeBugReport;

  @NonNull
  public final AppCompatRadioButton typeContentError;

  @NonNull
  public final AppCompatRadioButton typeFeedback;

  /**
   * The RadioGroup is bound alongside the five radio button fields;
   * RadioGroup.getCheckedRadioButtonId can be compared with those buttons' ids to learn which type
   * is selected.
   */
  @NonNull
  public final RadioGroup typeGroup;

  @NonNull
  public final AppCompatRadioButton typeOther;

  @NonNull
  public final AppCompatRadioButton typeTechnicalSupport;

  /**
   * The call in bind passes arguments positionally in this order, so a new view must be added at
   * the same position in the parameter list, the assignments and that call.
   */
  private ActivityContactUsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton addAttachment, @NonNull TextView attachmentsLabel,
      @NonNull AppCompatButton cancel, @NonNull TextInputEditText emailInput,
      @NonNull TextInputLayout emailLayout, @NonNull TextInputEditText firstNameInput,
      @NonNull TextInputLayout firstNameLayout, @NonNull TextView heading,
      @NonNull TextInputEditText lastNameInput, @NonNull TextInputLayout lastNameLayout,
      @NonNull TextInputEditText message, @NonNull TextInputLayout messageLayout,
      @NonNull LinearLayout nameContainer, @NonNull AppCompatButton send,
      @NonNull ToolbarBinding toolbar, @NonNull AppCompatRadioButton typeBugReport,
      @NonNull AppCompatRadioButton typeContentError, @NonNull AppCompatRadioButton typeFeedback,
      @NonNull RadioGroup typeGroup, @NonNull AppCompatRadioButton typeOther,
      @NonNull AppCompatRadioButton typeTechnicalSupport) {
    this.rootView = rootView;
    this.addAttachment = addAttachment;
    this.attachmentsLabel = attachmentsLabel;
    this.cancel = cancel;
    this.emailInput = emailInput;
    this.emailLayout = emailLayout;
    this.firstNameInput = firstNameInput;
    this.firstNameLayout = firstNameLayout;
    this.heading = heading;
    this.lastNameInput = lastNameInput;
    this.lastNameLayout = lastNameLayout;
    this.message = message;
    this.messageLayout = messageLayout;
    this.nameContainer = nameContainer;
    this.send = send;
    this.toolbar = toolbar;
    this.typeBugReport = typeBugReport;
    this.typeContentError = typeContentError;
    this.typeFeedback = typeFeedback;
    this.typeGroup = typeGroup;
    this.typeOther = typeOther;
    this.typeTechnicalSupport = typeTechnicalSupport;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that bind was given, not a copy.
    return rootView;
  }

  @NonNull
  public static ActivityContactUsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller must place getRoot() in a
    // window or container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContactUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching is left to addView below, which
    // requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_contact_us, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactUsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // The labeled block is a single exit for all twenty-one checks, and each break leaves id at
    // the value just tried. For example, a layout missing only typeOther passes nineteen lookups,
    // and id is R.id.typeOther when the block is left.
    missingId: {
      id = R.id.addAttachment;
      AppCompatButton addAttachment = rootView.findViewById(id);
      if (addAttachment == null) {
        break missingId;
      }

      id = R.id.attachmentsLabel;
      TextView attachmentsLabel = rootView.findViewById(id);
      if (attachmentsLabel == null) {
        break missingId;
      }

      id = R.id.cancel;
      AppCompatButton cancel = rootView.findViewById(id);
      if (cancel == null) {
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

      id = R.id.firstNameInput;
      TextInputEditText firstNameInput = rootView.findViewById(id);
      if (firstNameInput == null) {
        break missingId;
      }

      id = R.id.firstNameLayout;
      TextInputLayout firstNameLayout = rootView.findViewById(id);
      if (firstNameLayout == null) {
        break missingId;
      }

      id = R.id.heading;
      TextView heading = rootView.findViewById(id);
      if (heading == null) {
        break missingId;
      }

      id = R.id.lastNameInput;
      TextInputEditText lastNameInput = rootView.findViewById(id);
      if (lastNameInput == null) {
        break missingId;
      }

      id = R.id.lastNameLayout;
      TextInputLayout lastNameLayout = rootView.findViewById(id);
      if (lastNameLayout == null) {
        break missingId;
      }

      id = R.id.message;
      TextInputEditText message = rootView.findViewById(id);
      if (message == null) {
        break missingId;
      }

      id = R.id.messageLayout;
      TextInputLayout messageLayout = rootView.findViewById(id);
      if (messageLayout == null) {
        break missingId;
      }

      id = R.id.nameContainer;
      LinearLayout nameContainer = rootView.findViewById(id);
      if (nameContainer == null) {
        break missingId;
      }

      id = R.id.send;
      AppCompatButton send = rootView.findViewById(id);
      if (send == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // The nested toolbar is bound before the remaining radio lookups. An exception from
      // ToolbarBinding.bind therefore surfaces even if a later type button is also absent, and
      // those later views are never sought.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.typeBugReport;
      AppCompatRadioButton typeBugReport = rootView.findViewById(id);
      if (typeBugReport == null) {
        break missingId;
      }

      id = R.id.typeContentError;
      AppCompatRadioButton typeContentError = rootView.findViewById(id);
      if (typeContentError == null) {
        break missingId;
      }

      id = R.id.typeFeedback;
      AppCompatRadioButton typeFeedback = rootView.findViewById(id);
      if (typeFeedback == null) {
        break missingId;
      }

      id = R.id.typeGroup;
      RadioGroup typeGroup = rootView.findViewById(id);
      if (typeGroup == null) {
        break missingId;
      }

      id = R.id.typeOther;
      AppCompatRadioButton typeOther = rootView.findViewById(id);
      if (typeOther == null) {
        break missingId;
      }

      id = R.id.typeTechnicalSupport;
      AppCompatRadioButton typeTechnicalSupport = rootView.findViewById(id);
      if (typeTechnicalSupport == null) {
        break missingId;
      }

      // All twenty-one views are non-null here; the cast makes a root that is not a LinearLayout
      // fail with ClassCastException.
      return new ActivityContactUsBinding((LinearLayout) rootView, addAttachment, attachmentsLabel,
          cancel, emailInput, emailLayout, firstNameInput, firstNameLayout, heading,
          lastNameInput, lastNameLayout, message, messageLayout, nameContainer, send,
          binding_toolbar, typeBugReport, typeContentError, typeFeedback, typeGroup, typeOther,
          typeTechnicalSupport);
    }
    // getResourceName yields the full package:type/entry name of whichever id stopped the block.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so a caller catching that type, not a binding-specific one,
    // sees this failure.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
