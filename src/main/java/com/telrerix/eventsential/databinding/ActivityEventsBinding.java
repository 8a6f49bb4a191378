/*
 * Wraps the activity_events layout, exposing its header, tab, list, logo and login views plus an
 * included avatar as an AvatarBinding. inflate builds the tree and hands the root to bind. bind
 * checks each required id in a fixed order, aborts with a NullPointerException naming the first
 * one missing, and otherwise passes every view to the private constructor. The container field is
 * not looked up: it is the root itself, so container and getRoot() refer to the same
 * RelativeLayout.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.ESRecyclerView;

public final class ActivityEventsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Nested binding for the included avatar layout; its inner views are reached through this
   * object.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final View backgroundColor;

  /**
   * The same object as rootView. bind takes it from the root by a cast instead of finding it by
   * id.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final ESRecyclerView events;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final TextView login;

  @NonNull
  public final FrameLayout loginContainer;

  @NonNull
  public final TextView myOrganizations;

  @NonNull
  public final TextView noItemsText;

  @NonNull
  public final ImageView orgLogo;

  @NonNull
  public final ImageButton previewButton;

  @NonNull
  public final LinearLayout tabContainer;

  @NonNull
  public final ToggleButton tabPast;

  @NonNull
  public final ToggleButton tabUpcoming;

  /**
   * Private, so instances exist only after bind has found every required view. That keeps all
   * fields non-null as annotated.
   */
  private ActivityEventsBinding(@NonNull RelativeLayout rootView, @NonNull AvatarBinding avatar,
      @NonNull View backgroundColor, @NonNull RelativeLayout container,
      @NonNull ESRecyclerView events, @NonNull RelativeLayout header, @NonNull TextView login,
      @NonNull FrameLayout loginContainer, @NonNull TextView myOrganizations,
      @NonNull TextView noItemsText, @NonNull ImageView orgLogo,
      @NonNull ImageButton previewButton, @NonNull LinearLayout tabContainer,
      @NonNull ToggleButton tabPast, @NonNull ToggleButton tabUpcoming) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.backgroundColor = backgroundColor;
    this.container = container;
    this.events = events;
    this.header = header;
    this.login = login;
    this.loginContainer = loginContainer;
    this.myOrganizations = myOrganizations;
    this.noItemsText = noItemsText;
    this.orgLogo = orgLogo;
    this.previewButton = previewButton;
    this.tabContainer = tabContainer;
    this.tabPast = tabPast;
    this.tabUpcoming = tabUpcoming;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEventsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that bind receives the layout root. The parent, if given, only
    // supplies layout params.
    View root = inflater.inflate(R.layout.activity_events, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEventsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    // Each break jumps past the constructor to the throw, with id still holding the lookup that
    // failed. Only the first missing view is named.
    missingId: {
      id = R.id.avatar;
      // Looked up as a plain View and turned into an AvatarBinding only after the null check, so
      // AvatarBinding.bind never receives null.
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.backgroundColor;
      View backgroundColor = rootView.findViewById(id);
      if (backgroundColor == null) {
        break missingId;
      }

      // There is no lookup here: the root itself serves as container. A root of another type
      // therefore throws ClassCastException at this point, after avatar and backgroundColor are
      // checked but before any later id is.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.events;
      ESRecyclerView events = rootView.findViewById(id);
      if (events == null) {
        break missingId;
      }

      id = R.id.header;
      RelativeLayout header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.login;
      TextView login = rootView.findViewById(id);
      if (login == null) {
        break missingId;
      }

      id = R.id.loginContainer;
      FrameLayout loginContainer = rootView.findViewById(id);
      if (loginContainer == null) {
        break missingId;
      }

      id = R.id.myOrganizations;
      TextView myOrganizations = rootView.findViewById(id);
      if (myOrganizations == null) {
        break missingId;
      }

      id = R.id.noItemsText;
      TextView noItemsText = rootView.findViewById(id);
      if (noItemsText == null) {
        break missingId;
      }

      id = R.id.orgLogo;
      ImageView orgLogo = rootView.findViewById(id);
      if (orgLogo == null) {
        break missingId;
      }

      id = R.id.previewButton;
      ImageButton previewButton = rootView.findViewById(id);
      if (previewButton == null) {
        break missingId;
      }

      id = R.id.tabContainer;
      LinearLayout tabContainer = rootView.findViewById(id);
      if (tabContainer == null) {
        break missingId;
      }

      id = R.id.tabPast;
      ToggleButton tabPast = rootView.findViewById(id);
      if (tabPast == null) {
        break missingId;
      }

      id = R.id.tabUpcoming;
      ToggleButton tabUpcoming = rootView.findViewById(id);
      if (tabUpcoming == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as container, so both fields hold the
      // same view.
      return new ActivityEventsBinding((RelativeLayout) rootView, binding_avatar, backgroundColor,
          container, events, header, login, loginContainer, myOrganizations, noItemsText, orgLogo,
          previewButton, tabContainer, tabPast, tabUpcoming);
    }
    // Builds the message from the resource name, for example one of the form
    // package:id/tabUpcoming when that toggle is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
