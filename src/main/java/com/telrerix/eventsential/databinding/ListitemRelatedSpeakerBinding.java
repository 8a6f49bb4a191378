/*
 * Binds the listitem_related_speaker row to typed fields for name, title, company, a disclosure
 * image, a divider and a container. It also holds a nested AvatarBinding for the photo view. bind
 * resolves each child by ID in turn. The photo view is found as a plain View and then handed to
 * AvatarBinding.bind, so callers reach it through that nested binding. A missing child gives a
 * NullPointerException naming its ID.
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
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ListitemRelatedSpeakerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView company;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final ImageView disclosure;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView name;

  /**
   * Holds a nested binding built from the view with ID photo, not the view itself.
   */
  @NonNull
  public final AvatarBinding photo;

  @NonNull
  public final TextView title;

  private ListitemRelatedSpeakerBinding(@NonNull RelativeLayout rootView, @NonNull TextView company,
      @NonNull RelativeLayout container, @NonNull ImageView disclosure, @NonNull View divider,
      @NonNull TextView name, @NonNull AvatarBinding photo, @NonNull TextView title) {
    this.rootView = rootView;
    this.company = company;
    this.container = container;
    this.disclosure = disclosure;
    this.divider = divider;
    this.name = name;
    this.photo = photo;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemRelatedSpeakerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the returned row is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemRelatedSpeakerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the bound root is the row itself; a true attachToParent with a
    // null parent throws NullPointerException from addView.
    View root = inflater.inflate(R.layout.listitem_related_speaker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemRelatedSpeakerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.company;
      TextView company = rootView.findViewById(id);
      if (company == null) {
        break missingId;
      }

      id = R.id.container;
      RelativeLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.disclosure;
      ImageView disclosure = rootView.findViewById(id);
      if (disclosure == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      // photo is fetched untyped and null-checked first, so AvatarBinding.bind is never given null
      // from this method.
      id = R.id.photo;
      View photo = rootView.findViewById(id);
      if (photo == null) {
        break missingId;
      }
      // Anything thrown by AvatarBinding.bind is not caught here and goes to the caller; in that
      // case the title lookup after it never runs.
      AvatarBinding binding_photo = AvatarBinding.bind(photo);

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root and throws ClassCastException otherwise.
      return new ListitemRelatedSpeakerBinding((RelativeLayout) rootView, company, container,
          disclosure, divider, name, binding_photo, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
