/*
 * Wraps one inflated listitem_eventsearch view tree and holds seventeen of its child views as
 * public final fields, so callers read them without repeating findViewById. Instances come only
 * from bind, either called directly on an existing view or reached through one of the inflate
 * overloads, which inflate the layout resource and then pass its root to bind. bind checks every
 * required id in a fixed order and throws before any instance exists if one is absent, so every
 * field of a returned binding is non-null. getRoot hands back the FrameLayout that bind received.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.makeramen.roundedimageview.RoundedImageView;
import com.telrerix.eventsential.R;

public final class ListitemEventsearchBinding implements ViewBinding {
  /**
   * The view bind was called with, cast to FrameLayout; it stays private and is read only through
   * getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout card;

  @NonNull
  public final LinearLayout cardContainer;

  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final LinearLayout eventContainer1;

  @NonNull
  public final LinearLayout eventContainer2;

  @NonNull
  public final TextView eventDateAndLocation1;

  @NonNull
  public final TextView eventDateAndLocation2;

  @NonNull
  public final ImageView eventLogo1;

  @NonNull
  public final ImageView eventLogo2;

  @NonNull
  public final TextView eventTitle1;

  @NonNull
  public final TextView eventTitle2;

  /**
   * The lookup result is cast to RoundedImageView on assignment, so a view of another class under
   * this id fails with ClassCastException instead of the missing-view exception.
   */
  @NonNull
  public final RoundedImageView orgLogo;

  @NonNull
  public final ImageView orgLogoOutline;

  @NonNull
  public final TextView orgName;

  @NonNull
  public final ImageView status1;

  @NonNull
  public final ImageView status2;

  /**
   * Private, so bind is the only way to build an instance; it stores the references as given
   * without checking them and relies on bind's null checks.
   */
  private ListitemEventsearchBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout card,
      @NonNull LinearLayout cardContainer, @NonNull View divider1, @NonNull View divider2,
      @NonNull LinearLayout eventContainer1, @NonNull LinearLayout eventContainer2,
      @NonNull TextView eventDateAndLocation1, @NonNull TextView eventDateAndLocation2,
      @NonNull ImageView eventLogo1, @NonNull ImageView eventLogo2, @NonNull TextView eventTitle1,
      @NonNull TextView eventTitle2, @NonNull RoundedImageView orgLogo,
      @NonNull ImageView orgLogoOutline, @NonNull TextView orgName, @NonNull ImageView status1,
      @NonNull ImageView status2) {
    this.rootView = rootView;
    this.card = card;
    this.cardContainer = cardContainer;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.eventContainer1 = eventContainer1;
    this.eventContainer2 = eventContainer2;
    this.eventDateAndLocation1 = eventDateAndLocation1;
    this.eventDateAndLocation2 = eventDateAndLocation2;
    this.eventLogo1 = eventLogo1;
    this.eventLogo2 = eventLogo2;
    this.eventTitle1 = eventTitle1;
    this.eventTitle2 = eventTitle2;
    this.orgLogo = orgLogo;
    this.orgLogoOutline = orgLogoOutline;
    this.orgName = orgName;
    this.status1 = status1;
    this.status2 = status2;
  }

  /**
   * Returns the same FrameLayout on every call, the top of the tree that all the public fields
   * point into.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passing no parent means LayoutInflater ignores the root element's layout attributes, since
   * there is no container to build LayoutParams from; use the three-argument form when the target
   * ViewGroup is known.
   */
  @NonNull
  public static ListitemEventsearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemEventsearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true, so the parent only
    // supplies LayoutParams; attaching happens separately below.
    View root = inflater.inflate(R.layout.listitem_eventsearch, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it; the
    // view is added before bind runs, so a bind failure still leaves it in the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds these ids, not only one from inflate, since findViewById
   * searches the root and all its descendants; the root itself must be a FrameLayout for the final
   * cast. Example: if eventLogo1 and orgName are both absent, the ninth lookup fails first, the
   * message names eventLogo1, and orgName is never looked up.
   */
  @NonNull
  public static ListitemEventsearchBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its id kept in id.
    int id;
    missingId: {
      // Each step reassigns id before its lookup, so at any break id names exactly the view that
      // was not found.
      id = R.id.card;
      FrameLayout card = rootView.findViewById(id);
      if (card == null) {
        break missingId;
      }

      id = R.id.cardContainer;
      LinearLayout cardContainer = rootView.findViewById(id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.divider1;
      View divider1 = rootView.findViewById(id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = rootView.findViewById(id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.eventContainer1;
      LinearLayout eventContainer1 = rootView.findViewById(id);
      if (eventContainer1 == null) {
        break missingId;
      }

      id = R.id.eventContainer2;
      LinearLayout eventContainer2 = rootView.findViewById(id);
      if (eventContainer2 == null) {
        break missingId;
      }

      id = R.id.eventDateAndLocation1;
      TextView eventDateAndLocation1 = rootView.findViewById(id);
      if (eventDateAndLocation1 == null) {
        break missingId;
      }

      id = R.id.eventDateAndLocation2;
      TextView eventDateAndLocation2 = rootView.findViewById(id);
      if (eventDateAndLocation2 == null) {
        break missingId;
      }

      id = R.id.eventLogo1;
      ImageView eventLogo1 = rootView.findViewById(id);
      if (eventLogo1 == null) {
        break missingId;
      }

      id = R.id.eventLogo2;
      ImageView eventLogo2 = rootView.findViewById(id);
      if (eventLogo2 == null) {
        break missingId;
      }

      id = R.id.eventTitle1;
      TextView eventTitle1 = rootView.findViewById(id);
      if (eventTitle1 == null) {
        break missingId;
      }

      id = R.id.eventTitle2;
      TextView eventTitle2 = rootView.findViewById(id);
      if (eventTitle2 == null) {
        break missingId;
      }

      id = R.id.orgLogo;
      RoundedImageView orgLogo = rootView.findViewById(id);
      if (orgLogo == null) {
        break missingId;
      }

      id = R.id.orgLogoOutline;
      ImageView orgLogoOutline = rootView.findViewById(id);
      if (orgLogoOutline == null) {
        break missingId;
      }

      id = R.id.orgName;
      TextView orgName = rootView.findViewById(id);
      if (orgName == null) {
        break missingId;
      }

      id = R.id.status1;
      ImageView status1 = rootView.findViewById(id);
      if (status1 == null) {
        break missingId;
      }

      id = R.id.status2;
      ImageView status2 = rootView.findViewById(id);
      if (status2 == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded; the cast throws ClassCastException if
      // rootView is not a FrameLayout, even though every child was found.
      return new ListitemEventsearchBinding((FrameLayout) rootView, card, cardContainer, divider1,
          divider2, eventContainer1, eventContainer2, eventDateAndLocation1, eventDateAndLocation2,
          eventLogo1, eventLogo2, eventTitle1, eventTitle2, orgLogo, orgLogoOutline, orgName,
          status1, status2);
    }
    // id still holds the first lookup that failed, resolved to "package:type/entry" form, e.g.
    // "com.telrerix.eventsential:id/card".
    String missingId = rootView.getResources().getResourceName(id);
    // Callers that want to handle a missing view must catch NullPointerException, the only
    // exception this path throws.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
