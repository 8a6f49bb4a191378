/*
 * Binds the agenda dashboard card: a FrameLayout root holding a card title, an agenda row, and a
 * message row. The agenda row has a title, subtitle, relative time and disclosure image; the
 * message row has its own disclosure image. inflate reaches bind, which resolves the nine children
 * in field order and returns a binding only when all are present. Each row container is bound
 * alongside its text and image views, so callers get both the row and its parts from one object.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class DashboardCardAgendaBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout agendaContainer;

  @NonNull
  public final ImageView agendaDisclosure;

  @NonNull
  public final TextView agendaRelativeTime;

  @NonNull
  public final TextView agendaSubtitle;

  @NonNull
  public final TextView agendaTitle;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final TextView message;

  @NonNull
  public final RelativeLayout messageContainer;

  @NonNull
  public final ImageView messageDisclosure;

  private DashboardCardAgendaBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout agendaContainer, @NonNull ImageView agendaDisclosure,
      @NonNull TextView agendaRelativeTime, @NonNull TextView agendaSubtitle,
      @NonNull TextView agendaTitle, @NonNull TextView cardTitle, @NonNull TextView message,
      @NonNull RelativeLayout messageContainer, @NonNull ImageView messageDisclosure) {
    this.rootView = rootView;
    this.agendaContainer = agendaContainer;
    this.agendaDisclosure = agendaDisclosure;
    this.agendaRelativeTime = agendaRelativeTime;
    this.agendaSubtitle = agendaSubtitle;
    this.agendaTitle = agendaTitle;
    this.cardTitle = cardTitle;
    this.message = message;
    this.messageContainer = messageContainer;
    this.messageDisclosure = messageDisclosure;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardCardAgendaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardCardAgendaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root layout params suited to that
    // parent. If attachToParent is true, the parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.dashboard_card_agenda, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardCardAgendaBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // findViewById searches the root and all its descendants, so an id found anywhere in the
      // tree counts, not just among direct children.
      id = R.id.agendaContainer;
      RelativeLayout agendaContainer = rootView.findViewById(id);
      if (agendaContainer == null) {
        break missingId;
      }

      id = R.id.agendaDisclosure;
      ImageView agendaDisclosure = rootView.findViewById(id);
      if (agendaDisclosure == null) {
        break missingId;
      }

      id = R.id.agendaRelativeTime;
      TextView agendaRelativeTime = rootView.findViewById(id);
      if (agendaRelativeTime == null) {
        break missingId;
      }

      id = R.id.agendaSubtitle;
      TextView agendaSubtitle = rootView.findViewById(id);
      if (agendaSubtitle == null) {
        break missingId;
      }

      id = R.id.agendaTitle;
      TextView agendaTitle = rootView.findViewById(id);
      if (agendaTitle == null) {
        break missingId;
      }

      id = R.id.cardTitle;
      TextView cardTitle = rootView.findViewById(id);
      if (cardTitle == null) {
        break missingId;
      }

      // The lookups run in sequence and stop at the first miss. If message is absent, id still
      // holds R.id.message when the break jumps past the return, even if later views are also
      // missing.
      id = R.id.message;
      TextView message = rootView.findViewById(id);
      if (message == null) {
        break missingId;
      }

      id = R.id.messageContainer;
      RelativeLayout messageContainer = rootView.findViewById(id);
      if (messageContainer == null) {
        break missingId;
      }

      id = R.id.messageDisclosure;
      ImageView messageDisclosure = rootView.findViewById(id);
      if (messageDisclosure == null) {
        break missingId;
      }

      return new DashboardCardAgendaBinding((FrameLayout) rootView, agendaContainer, agendaDisclosure,
          agendaRelativeTime, agendaSubtitle, agendaTitle, cardTitle, message, messageContainer,
          messageDisclosure);
    }
    // getResourceName turns the last attempted id into its package:type/entry name, so a missing
    // agendaTitle gives a message ending in id/agendaTitle. This runs only after a break, since
    // the success path returns inside the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
