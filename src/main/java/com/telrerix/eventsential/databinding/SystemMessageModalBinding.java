/*
 * Binds the system message modal layout, whose root is a RelativeLayout, to typed fields for its
 * text views, containers, OK button and branded header. Inflating goes through bind. bind checks
 * seven ids in a fixed order and stops at the first one that is missing. The header is an included
 * layout, so it becomes a nested HeaderBrandedBinding rather than a single view, and callers reach
 * its children through that object.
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

public final class SystemMessageModalBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView body;

  @NonNull
  public final LinearLayout bodyTextContainer;

  @NonNull
  public final RelativeLayout footer;

  /**
   * A nested binding object, not a view; its own children are exposed as its fields.
   */
  @NonNull
  public final HeaderBrandedBinding header;

  @NonNull
  public final AppCompatButton okButton;

  @NonNull
  public final TextView rider;

  @NonNull
  public final TextView title;

  private SystemMessageModalBinding(@NonNull RelativeLayout rootView, @NonNull TextView body,
      @NonNull LinearLayout bodyTextContainer, @NonNull RelativeLayout footer,
      @NonNull HeaderBrandedBinding header, @NonNull AppCompatButton okButton,
      @NonNull TextView rider, @NonNull TextView title) {
    this.rootView = rootView;
    this.body = body;
    this.bodyTextContainer = bodyTextContainer;
    this.footer = footer;
    this.header = header;
    this.okButton = okButton;
    this.rider = rider;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SystemMessageModalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SystemMessageModalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.system_message_modal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SystemMessageModalBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.body;
      TextView body = rootView.findViewById(id);
      if (body == null) {
        break missingId;
      }

      id = R.id.bodyTextContainer;
      LinearLayout bodyTextContainer = rootView.findViewById(id);
      if (bodyTextContainer == null) {
        break missingId;
      }

      id = R.id.footer;
      RelativeLayout footer = rootView.findViewById(id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.header;
      // The included layout's root is fetched as a plain View because only
      // HeaderBrandedBinding.bind knows its children. Resolving those happens here, before
      // okButton is searched for, so a failure inside the header surfaces before any later lookup
      // in this method.
      View header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }
      HeaderBrandedBinding binding_header = HeaderBrandedBinding.bind(header);

      id = R.id.okButton;
      AppCompatButton okButton = rootView.findViewById(id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.rider;
      TextView rider = rootView.findViewById(id);
      if (rider == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only after all seven lookups succeed. A root of another
      // type therefore raises a ClassCastException rather than the missing-id message.
      return new SystemMessageModalBinding((RelativeLayout) rootView, body, bodyTextContainer, footer,
          binding_header, okButton, rider, title);
    }
    // getResourceName turns the recorded numeric id into its resource name for the message. Only
    // the first null lookup is reported, so any later missing views stay unmentioned until that
    // one is added.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
