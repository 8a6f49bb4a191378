/*
 * Wraps the listitem_related_session row in typed fields: session name, date, location,
 * relationship, child-session count, featured label, lock and toggle icons, and layout pieces.
 * inflate builds the row and passes its root to bind. bind resolves twelve children by ID and
 * fills a new immutable instance. The content field is not looked up by ID; it is the root view
 * itself, so content and getRoot() return the same object. Any absent child aborts binding with a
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

public final class ListitemRelatedSessionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView childSessionCount;

  /**
   * Always the same object as rootView, because bind passes the root for both arguments.
   */
  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final ImageView disclosure;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView featured;

  /**
   * A RelativeLayout found by its own ID, separate from content, which is the root.
   */
  @NonNull
  public final RelativeLayout innerContainer;

  @NonNull
  public final ImageView lock;

  @NonNull
  public final TextView sessionDate;

  @NonNull
  public final TextView sessionLocation;

  @NonNull
  public final TextView sessionName;

  @NonNull
  public final TextView sessionRelationship;

  @NonNull
  public final ImageView sessionToggle;

  @NonNull
  public final View spacer;

  private ListitemRelatedSessionBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView childSessionCount, @NonNull RelativeLayout content,
      @NonNull ImageView disclosure, @NonNull View divider, @NonNull TextView featured,
      @NonNull RelativeLayout innerContainer, @NonNull ImageView lock,
      @NonNull TextView sessionDate, @NonNull TextView sessionLocation,
      @NonNull TextView sessionName, @NonNull TextView sessionRelationship,
      @NonNull ImageView sessionToggle, @NonNull View spacer) {
    this.rootView = rootView;
    this.childSessionCount = childSessionCount;
    this.content = content;
    this.disclosure = disclosure;
    this.divider = divider;
    this.featured = featured;
    this.innerContainer = innerContainer;
    this.lock = lock;
    this.sessionDate = sessionDate;
    this.sessionLocation = sessionLocation;
    this.sessionName = sessionName;
    this.sessionRelationship = sessionRelationship;
    this.sessionToggle = sessionToggle;
    this.spacer = spacer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemRelatedSessionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the row comes back detached and without parent-made layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemRelatedSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only shapes the root's layout params; attaching is done below, and a true
    // attachToParent with a null parent throws NullPointerException there.
    View root = inflater.inflate(R.layout.listitem_related_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemRelatedSessionBinding bind(@NonNull View rootView) {
    int id;
    // Each break leaves id naming the lookup that failed. For example, if lock is missing, the
    // first five lookups have succeeded and the message names the lock ID.
    missingId: {
      id = R.id.childSessionCount;
      TextView childSessionCount = rootView.findViewById(id);
      if (childSessionCount == null) {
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

      id = R.id.featured;
      TextView featured = rootView.findViewById(id);
      if (featured == null) {
        break missingId;
      }

      id = R.id.innerContainer;
      RelativeLayout innerContainer = rootView.findViewById(id);
      if (innerContainer == null) {
        break missingId;
      }

      id = R.id.lock;
      ImageView lock = rootView.findViewById(id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.sessionDate;
      TextView sessionDate = rootView.findViewById(id);
      if (sessionDate == null) {
        break missingId;
      }

      id = R.id.sessionLocation;
      TextView sessionLocation = rootView.findViewById(id);
      if (sessionLocation == null) {
        break missingId;
      }

      id = R.id.sessionName;
      TextView sessionName = rootView.findViewById(id);
      if (sessionName == null) {
        break missingId;
      }

      id = R.id.sessionRelationship;
      TextView sessionRelationship = rootView.findViewById(id);
      if (sessionRelationship == null) {
        break missingId;
      }

      id = R.id.sessionToggle;
      ImageView sessionToggle = rootView.findViewById(id);
      if (sessionToggle == null) {
        break missingId;
      }

      id = R.id.spacer;
      View spacer = rootView.findViewById(id);
      if (spacer == null) {
        break missingId;
      }

      // The root is cast twice, once for rootView and once for content, so the layout's root must
      // be a RelativeLayout or a ClassCastException is thrown. No lookup is made for a content ID,
      // so this layout does not need one.
      return new ListitemRelatedSessionBinding((RelativeLayout) rootView, childSessionCount,
          (RelativeLayout) rootView, disclosure, divider, featured, innerContainer, lock,
          sessionDate, sessionLocation, sessionName, sessionRelationship, sessionToggle, spacer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
