/*
 * Gives typed access to the listitem_schedule row. It covers session text and icons, a section
 * header, an up-next group with a bar, dot, label and time, and several plain Views for
 * backgrounds, divider and padding. inflate creates the row and hands its root to bind, which
 * resolves twenty children by ID in a fixed order. An immutable instance is built only when every
 * one of them is present. Unlike the related-session row, content here is found by its own ID
 * rather than being the root. A missing child causes a NullPointerException naming the first
 * absent ID.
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

public final class ListitemScheduleBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as a plain View, so only general View methods such as visibility or background are
   * available without a cast.
   */
  @NonNull
  public final View backgroundBottom;

  @NonNull
  public final View backgroundTop;

  @NonNull
  public final TextView childSessionCount;

  /**
   * Found by its own ID through findViewById, which searches the root and its descendants.
   */
  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView featured;

  @NonNull
  public final ImageView lock;

  @NonNull
  public final TextView sectionHeader;

  @NonNull
  public final ImageView selectionArrow;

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
  public final View topPadding;

  /**
   * Held as its own field alongside upNextBar, upNextDot, upNextLabel and upNextTime; this binding
   * does not record how those views are nested.
   */
  @NonNull
  public final RelativeLayout upNext;

  @NonNull
  public final View upNextBar;

  @NonNull
  public final View upNextDot;

  @NonNull
  public final TextView upNextLabel;

  @NonNull
  public final TextView upNextTime;

  /**
   * Takes the root first, then the children in the same order bind looks them up. Several
   * parameters share a type, so swapping two of them would still compile but would put the wrong
   * views in those fields.
   */
  private ListitemScheduleBinding(@NonNull RelativeLayout rootView, @NonNull View backgroundBottom,
      @NonNull View backgroundTop, @NonNull TextView childSessionCount,
      @NonNull RelativeLayout content, @NonNull View divider, @NonNull TextView featured,
      @NonNull ImageView lock, @NonNull TextView sectionHeader, @NonNull ImageView selectionArrow,
      @NonNull TextView sessionDate, @NonNull TextView sessionLocation,
      @NonNull TextView sessionName, @NonNull TextView sessionRelationship,
      @NonNull ImageView sessionToggle, @NonNull View topPadding, @NonNull RelativeLayout upNext,
      @NonNull View upNextBar, @NonNull View upNextDot, @NonNull TextView upNextLabel,
      @NonNull TextView upNextTime) {
    this.rootView = rootView;
    this.backgroundBottom = backgroundBottom;
    this.backgroundTop = backgroundTop;
    this.childSessionCount = childSessionCount;
    this.content = content;
    this.divider = divider;
    this.featured = featured;
    this.lock = lock;
    this.sectionHeader = sectionHeader;
    this.selectionArrow = selectionArrow;
    this.sessionDate = sessionDate;
    this.sessionLocation = sessionLocation;
    this.sessionName = sessionName;
    this.sessionRelationship = sessionRelationship;
    this.sessionToggle = sessionToggle;
    this.topPadding = topPadding;
    this.upNext = upNext;
    this.upNextBar = upNextBar;
    this.upNextDot = upNextDot;
    this.upNextLabel = upNextLabel;
    this.upNextTime = upNextTime;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the row is returned detached and without parent-made layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so a given parent only supplies layout params; attaching is left to
    // the check below.
    View root = inflater.inflate(R.layout.listitem_schedule, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemScheduleBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so after a break it holds exactly the failed ID. For
    // example, if upNextTime is missing, all nineteen earlier lookups passed and the message names
    // upNextTime.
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

      id = R.id.childSessionCount;
      TextView childSessionCount = rootView.findViewById(id);
      if (childSessionCount == null) {
        break missingId;
      }

      id = R.id.content;
      RelativeLayout content = rootView.findViewById(id);
      if (content == null) {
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

      id = R.id.lock;
      ImageView lock = rootView.findViewById(id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.sectionHeader;
      TextView sectionHeader = rootView.findViewById(id);
      if (sectionHeader == null) {
        break missingId;
      }

      id = R.id.selectionArrow;
      ImageView selectionArrow = rootView.findViewById(id);
      if (selectionArrow == null) {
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

      id = R.id.topPadding;
      View topPadding = rootView.findViewById(id);
      if (topPadding == null) {
        break missingId;
      }

      id = R.id.upNext;
      RelativeLayout upNext = rootView.findViewById(id);
      if (upNext == null) {
        break missingId;
      }

      id = R.id.upNextBar;
      View upNextBar = rootView.findViewById(id);
      if (upNextBar == null) {
        break missingId;
      }

      id = R.id.upNextDot;
      View upNextDot = rootView.findViewById(id);
      if (upNextDot == null) {
        break missingId;
      }

      id = R.id.upNextLabel;
      TextView upNextLabel = rootView.findViewById(id);
      if (upNextLabel == null) {
        break missingId;
      }

      id = R.id.upNextTime;
      TextView upNextTime = rootView.findViewById(id);
      if (upNextTime == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout here, after all twenty lookups; a root of another type
      // throws ClassCastException.
      return new ListitemScheduleBinding((RelativeLayout) rootView, backgroundBottom,
          backgroundTop, childSessionCount, content, divider, featured, lock, sectionHeader,
          selectionArrow, sessionDate, sessionLocation, sessionName, sessionRelationship,
          sessionToggle, topPadding, upNext, upNextBar, upNextDot, upNextLabel, upNextTime);
    }
    // getResourceName gives the readable package:type/entry name for the failed ID used in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
