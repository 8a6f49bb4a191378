/*
 * Holds typed references to the views of the activity_flag_content layout, so callers reach them
 * without repeated lookups. Either inflate overload builds the view tree and passes its root to
 * bind. bind finds each required child by ID, wraps the toolbar view in its own ToolbarBinding,
 * and only then calls the private constructor. A caller with an already inflated tree can call
 * bind directly. If any required view is absent, bind throws before an instance exists, so every
 * field of a returned binding is non-null and fixed for its lifetime.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityFlagContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton cancel;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final CheckBox mute;

  @NonNull
  public final LinearLayout muteInfo;

  @NonNull
  public final ImageView muteInfoIcon;

  @NonNull
  public final TextView muteInfoText;

  @NonNull
  public final TextView notApproved;

  @NonNull
  public final RadioGroup reasonGroup;

  @NonNull
  public final AppCompatRadioButton reasonInappropriate;

  @NonNull
  public final AppCompatRadioButton reasonOther;

  @NonNull
  public final AppCompatRadioButton reasonSpam;

  @NonNull
  public final AppCompatButton submit;

  @NonNull
  public final TextView title;

  /**
   * Kept as a nested binding rather than a raw View, built by ToolbarBinding.bind from the view
   * with ID toolbar.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Private, so instances come only from bind, after every argument has passed its null check.
   */
  private ActivityFlagContentBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton cancel,
      @NonNull TextView instructions, @NonNull CheckBox mute, @NonNull LinearLayout muteInfo,
      @NonNull ImageView muteInfoIcon, @NonNull TextView muteInfoText,
      @NonNull TextView notApproved, @NonNull RadioGroup reasonGroup,
      @NonNull AppCompatRadioButton reasonInappropriate,
      @NonNull AppCompatRadioButton reasonOther, @NonNull AppCompatRadioButton reasonSpam,
      @NonNull AppCompatButton submit, @NonNull TextView title, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.instructions = instructions;
    this.mute = mute;
    this.muteInfo = muteInfo;
    this.muteInfoIcon = muteInfoIcon;
    this.muteInfoText = muteInfoText;
    this.notApproved = notApproved;
    this.reasonGroup = reasonGroup;
    this.reasonInappropriate = reasonInappropriate;
    this.reasonOther = reasonOther;
    this.reasonSpam = reasonSpam;
    this.submit = submit;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFlagContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFlagContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching lets the inflater derive layout params from it, while the
    // root is added below at most once.
    View root = inflater.inflate(R.layout.activity_flag_content, parent, false);
    if (attachToParent) {
      // A parent must be supplied whenever attachToParent is true; the one-argument overload
      // passes null only together with false.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFlagContentBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the ID whose
    // lookup failed.
    int id;
    missingId: {
      // Lookups run in a fixed order from cancel to toolbar, and the first null breaks out. So if
      // both mute and title are absent, the error names mute, and the later views are never
      // searched.
      id = R.id.cancel;
      AppCompatButton cancel = rootView.findViewById(id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.instructions;
      TextView instructions = rootView.findViewById(id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.mute;
      CheckBox mute = rootView.findViewById(id);
      if (mute == null) {
        break missingId;
      }

      id = R.id.muteInfo;
      LinearLayout muteInfo = rootView.findViewById(id);
      if (muteInfo == null) {
        break missingId;
      }

      id = R.id.muteInfoIcon;
      ImageView muteInfoIcon = rootView.findViewById(id);
      if (muteInfoIcon == null) {
        break missingId;
      }

      id = R.id.muteInfoText;
      TextView muteInfoText = rootView.findViewById(id);
      if (muteInfoText == null) {
        break missingId;
      }

      id = R.id.notApproved;
      TextView notApproved = rootView.findViewById(id);
      if (notApproved == null) {
        break missingId;
      }

      id = R.id.reasonGroup;
      RadioGroup reasonGroup = rootView.findViewById(id);
      if (reasonGroup == null) {
        break missingId;
      }

      id = R.id.reasonInappropriate;
      AppCompatRadioButton reasonInappropriate = rootView.findViewById(id);
      if (reasonInappropriate == null) {
        break missingId;
      }

      id = R.id.reasonOther;
      AppCompatRadioButton reasonOther = rootView.findViewById(id);
      if (reasonOther == null) {
        break missingId;
      }

      id = R.id.reasonSpam;
      AppCompatRadioButton reasonSpam = rootView.findViewById(id);
      if (reasonSpam == null) {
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

      // Checked for null before ToolbarBinding.bind receives it, so a missing toolbar is reported
      // with its own ID.
      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The cast assumes the layout's root is a LinearLayout; another type fails with
      // ClassCastException rather than a missing-view error.
      return new ActivityFlagContentBinding((LinearLayout) rootView, cancel, instructions, mute,
          muteInfo, muteInfoIcon, muteInfoText, notApproved, reasonGroup, reasonInappropriate,
          reasonOther, reasonSpam, submit, title, binding_toolbar);
    }
    // Reached only through a break, since the block above ends in return. getResourceName gives
    // the package:id/name form, so a missing mute view yields a message ending in id/mute.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
