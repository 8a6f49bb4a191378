/*
 * Holds typed references to the views of the listitem_speakers row layout, so callers skip
 * repeated id lookups. inflate builds the view tree from that layout and hands its root to bind.
 * bind looks up each required child by id, wraps the speakerPhoto child in its own AvatarBinding,
 * and stores everything in final fields through the private constructor. bind can also be called
 * on a tree inflated elsewhere, as long as its root is a RelativeLayout that holds every id.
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

public final class ListitemSpeakersBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View backgroundBottom;

  @NonNull
  public final View backgroundTop;

  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final ImageView disclosure;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView sectionHeader;

  @NonNull
  public final TextView speakerCompany;

  @NonNull
  public final TextView speakerName;

  /**
   * This is a nested binding rather than a raw view: bind passes the found speakerPhoto view to
   * AvatarBinding.bind and keeps the result.
   */
  @NonNull
  public final AvatarBinding speakerPhoto;

  @NonNull
  public final TextView speakerTitle;

  @NonNull
  public final View topPadding;

  /**
   * The constructor is private so instances come only from bind, after every view has been found.
   */
  private ListitemSpeakersBinding(@NonNull RelativeLayout rootView,
      @NonNull View backgroundBottom, @NonNull View backgroundTop,
      @NonNull RelativeLayout content, @NonNull ImageView disclosure, @NonNull View divider,
      @NonNull TextView sectionHeader, @NonNull TextView speakerCompany,
      @NonNull TextView speakerName, @NonNull AvatarBinding speakerPhoto,
      @NonNull TextView speakerTitle, @NonNull View topPadding) {
    this.rootView = rootView;
    this.backgroundBottom = backgroundBottom;
    this.backgroundTop = backgroundTop;
    this.content = content;
    this.disclosure = disclosure;
    this.divider = divider;
    this.sectionHeader = sectionHeader;
    this.speakerCompany = speakerCompany;
    this.speakerName = speakerName;
    this.speakerPhoto = speakerPhoto;
    this.speakerTitle = speakerTitle;
    this.topPadding = topPadding;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes produce no layout params until the row is added
   * to a parent.
   */
  @NonNull
  public static ListitemSpeakersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemSpeakersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attach stays
    // false so the call returns the row root that bind needs, not the parent. When attachToParent
    // is true, parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.listitem_speakers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemSpeakersBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id".
    int id;
    // Every lookup runs in order inside this labeled block. The first null jumps past the
    // constructor call, with id still holding the failed id, so later ids are never checked. If
    // both divider and topPadding were absent, the message would name only divider.
    missingId: {
      id = R.id.backgroundBottom;
      View backgroundBottom = rootView.findViewById(id);
      if (backgroundBottom == null) {
        break missingId;
      }

      id = R.id.backgroundTop;
      View backgroundTop = rootView.findViewById(id);
      if (backgroundTop == null) {
        break missingId;
      }

      id = R.id.content;
      RelativeLayout content = rootView.findViewById(id);
      if (content == null) {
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

      id = R.id.sectionHeader;
      TextView sectionHeader = rootView.findViewById(id);
      if (sectionHeader == null) {
        break missingId;
      }

      id = R.id.speakerCompany;
      TextView speakerCompany = rootView.findViewById(id);
      if (speakerCompany == null) {
        break missingId;
      }

      id = R.id.speakerName;
      TextView speakerName = rootView.findViewById(id);
      if (speakerName == null) {
        break missingId;
      }

      id = R.id.speakerPhoto;
      View speakerPhoto = rootView.findViewById(id);
      if (speakerPhoto == null) {
        break missingId;
      }
      // The avatar is bound only after its root passes the null check, so AvatarBinding.bind never
      // receives null.
      AvatarBinding binding_speakerPhoto = AvatarBinding.bind(speakerPhoto);

      id = R.id.speakerTitle;
      TextView speakerTitle = rootView.findViewById(id);
      if (speakerTitle == null) {
        break missingId;
      }

      id = R.id.topPadding;
      View topPadding = rootView.findViewById(id);
      if (topPadding == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so a tree with any other root type throws
      // ClassCastException even when every id was found.
      return new ListitemSpeakersBinding((RelativeLayout) rootView, backgroundBottom, backgroundTop,
          content, disclosure, divider, sectionHeader, speakerCompany, speakerName,
          binding_speakerPhoto, speakerTitle, topPadding);
    }
    // This line is reached only through a break. getResourceName turns the int id into
    // package:type/entry form, for example com.telrerix.eventsential:id/divider. That gives the
    // message "Missing required view with ID: com.telrerix.eventsential:id/divider".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
