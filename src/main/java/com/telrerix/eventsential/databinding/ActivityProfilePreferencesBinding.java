/*
 * Holds typed references to the views of the profile preferences screen, so callers need no
 * further lookups. Either inflate overload builds the layout and hands the root to bind. bind
 * looks up each child by id in a fixed order and stops at the first one that is missing, throwing
 * instead of returning a partial object. On success the private constructor stores every view in
 * final fields, including a nested ToolbarBinding for the included toolbar. getRoot returns the
 * outer LinearLayout.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.EnhancedSwitch;

/**
 * Instances only come from bind because the constructor is private, so every public field is
 * non-null once an instance exists.
 */
public final class ActivityProfilePreferencesBinding implements ViewBinding {
  /**
   * The top-level LinearLayout of the inflated layout, kept private and exposed only through
   * getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout dateTimeContainer;

  @NonNull
  public final TextView dateTimeHeader;

  @NonNull
  public final TextView dateTimeHelp;

  @NonNull
  public final LinearLayout mutedUsersContainer;

  @NonNull
  public final TextView mutedUsersValue;

  @NonNull
  public final LinearLayout notificationsContainer;

  @NonNull
  public final TextView notificationsHeader;

  @NonNull
  public final TextView notificationsHelp;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final LinearLayout socialStatusContainer;

  /**
   * Declared as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View socialStatusDivider;

  @NonNull
  public final TextView socialStatusValue;

  @NonNull
  public final EnhancedSwitch swAvailableForMessaging;

  @NonNull
  public final View swDirectoryDivider;

  @NonNull
  public final View swMessagingDivider;

  @NonNull
  public final EnhancedSwitch swNotifyAnnouncements;

  @NonNull
  public final EnhancedSwitch swNotifyMessages;

  @NonNull
  public final EnhancedSwitch swShowEmail;

  @NonNull
  public final View swShowEmailDivider;

  @NonNull
  public final EnhancedSwitch swShowInDirectory;

  @NonNull
  public final EnhancedSwitch swUseLocalTime;

  /**
   * Not a view but a nested binding over the included toolbar layout; the toolbar's own children
   * are reached through this object.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Only stores the references it is given, because all lookups and null checks happen in bind
   * first. Arguments are positional, so swapping two of the same type, such as dateTimeHeader and
   * dateTimeHelp, would still compile but wire the wrong views.
   */
  private ActivityProfilePreferencesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout dateTimeContainer, @NonNull TextView dateTimeHeader,
      @NonNull TextView dateTimeHelp, @NonNull LinearLayout mutedUsersContainer,
      @NonNull TextView mutedUsersValue, @NonNull LinearLayout notificationsContainer,
      @NonNull TextView notificationsHeader, @NonNull TextView notificationsHelp,
      @NonNull ScrollView scrollView, @NonNull LinearLayout socialStatusContainer,
      @NonNull View socialStatusDivider, @NonNull TextView socialStatusValue,
      @NonNull EnhancedSwitch swAvailableForMessaging, @NonNull View swDirectoryDivider,
      @NonNull View swMessagingDivider, @NonNull EnhancedSwitch swNotifyAnnouncements,
      @NonNull EnhancedSwitch swNotifyMessages, @NonNull EnhancedSwitch swShowEmail,
      @NonNull View swShowEmailDivider, @NonNull EnhancedSwitch swShowInDirectory,
      @NonNull EnhancedSwitch swUseLocalTime, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.dateTimeContainer = dateTimeContainer;
    this.dateTimeHeader = dateTimeHeader;
    this.dateTimeHelp = dateTimeHelp;
    this.mutedUsersContainer = mutedUsersContainer;
    this.mutedUsersValue = mutedUsersValue;
    this.notificationsContainer = notificationsContainer;
    this.notificationsHeader = notificationsHeader;
    this.notificationsHelp = notificationsHelp;
    this.scrollView = scrollView;
    this.socialStatusContainer = socialStatusContainer;
    this.socialStatusDivider = socialStatusDivider;
    this.socialStatusValue = socialStatusValue;
    this.swAvailableForMessaging = swAvailableForMessaging;
    this.swDirectoryDivider = swDirectoryDivider;
    this.swMessagingDivider = swMessagingDivider;
    this.swNotifyAnnouncements = swNotifyAnnouncements;
    this.swNotifyMessages = swNotifyMessages;
    this.swShowEmail = swShowEmail;
    this.swShowEmailDivider = swShowEmailDivider;
    this.swShowInDirectory = swShowInDirectory;
    this.swUseLocalTime = swUseLocalTime;
    this.toolbar = toolbar;
  }

  /**
   * Returns the same LinearLayout that bind received, which is the view to attach or display.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching, so the returned root is detached and
   * gets no layout params from a parent.
   */
  @NonNull
  public static ActivityProfilePreferencesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout, attaches it if asked, then binds it. A non-null parent is needed whenever
   * attachToParent is true, because addView is called on it.
   */
  @NonNull
  public static ActivityProfilePreferencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the root itself, while a non-null parent
    // still lets it create layout params for the root. Attaching, when requested, is done only by
    // the explicit addView below.
    View root = inflater.inflate(R.layout.activity_profile_preferences, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding works the same on a detached or an attached root, because findViewById searches only
    // rootView and its descendants.
    return bind(root);
  }

  /**
   * Requires rootView to be the root LinearLayout of this layout, or the cast at the end fails
   * with ClassCastException. Every listed child must be found under rootView by findViewById,
   * which also checks rootView itself.
   */
  @NonNull
  public static ActivityProfilePreferencesBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that its last value survives a break and identifies
    // the view that was missing.
    int id;
    // Each step sets id before its lookup and breaks out on null. The first absent view in this
    // order is the one reported: if both dateTimeHelp and scrollView are missing, the message
    // names dateTimeHelp.
    missingId: {
      id = R.id.dateTimeContainer;
      LinearLayout dateTimeContainer = rootView.findViewById(id);
      if (dateTimeContainer == null) {
        break missingId;
      }

      id = R.id.dateTimeHeader;
      TextView dateTimeHeader = rootView.findViewById(id);
      if (dateTimeHeader == null) {
        break missingId;
      }

      id = R.id.dateTimeHelp;
      TextView dateTimeHelp = rootView.findViewById(id);
      if (dateTimeHelp == null) {
        break missingId;
      }

      id = R.id.mutedUsersContainer;
      LinearLayout mutedUsersContainer = rootView.findViewById(id);
      if (mutedUsersContainer == null) {
        break missingId;
      }

      id = R.id.mutedUsersValue;
      TextView mutedUsersValue = rootView.findViewById(id);
      if (mutedUsersValue == null) {
        break missingId;
      }

      id = R.id.notificationsContainer;
      LinearLayout notificationsContainer = rootView.findViewById(id);
      if (notificationsContainer == null) {
        break missingId;
      }

      id = R.id.notificationsHeader;
      TextView notificationsHeader = rootView.findViewById(id);
      if (notificationsHeader == null) {
        break missingId;
      }

      id = R.id.notificationsHelp;
      TextView notificationsHelp = rootView.findViewById(id);
      if (notificationsHelp == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.socialStatusContainer;
      LinearLayout socialStatusContainer = rootView.findViewById(id);
      if (socialStatusContainer == null) {
        break missingId;
      }

      id = R.id.socialStatusDivider;
      View socialStatusDivider = rootView.findViewById(id);
      if (socialStatusDivider == null) {
        break missingId;
      }

      id = R.id.socialStatusValue;
      TextView socialStatusValue = rootView.findViewById(id);
      if (socialStatusValue == null) {
        break missingId;
      }

      id = R.id.swAvailableForMessaging;
      EnhancedSwitch swAvailableForMessaging = rootView.findViewById(id);
      if (swAvailableForMessaging == null) {
        break missingId;
      }

      id = R.id.swDirectoryDivider;
      View swDirectoryDivider = rootView.findViewById(id);
      if (swDirectoryDivider == null) {
        break missingId;
      }

      id = R.id.swMessagingDivider;
      View swMessagingDivider = rootView.findViewById(id);
      if (swMessagingDivider == null) {
        break missingId;
      }

      id = R.id.swNotifyAnnouncements;
      EnhancedSwitch swNotifyAnnouncements = rootView.findViewById(id);
      if (swNotifyAnnouncements == null) {
        break missingId;
      }

      id = R.id.swNotifyMessages;
      EnhancedSwitch swNotifyMessages = rootView.findViewById(id);
      if (swNotifyMessages == null) {
        break missingId;
      }

      id = R.id.swShowEmail;
      EnhancedSwitch swShowEmail = rootView.findViewById(id);
      if (swShowEmail == null) {
        break missingId;
      }

      id = R.id.swShowEmailDivider;
      View swShowEmailDivider = rootView.findViewById(id);
      if (swShowEmailDivider == null) {
        break missingId;
      }

      id = R.id.swShowInDirectory;
      EnhancedSwitch swShowInDirectory = rootView.findViewById(id);
      if (swShowInDirectory == null) {
        break missingId;
      }

      id = R.id.swUseLocalTime;
      EnhancedSwitch swUseLocalTime = rootView.findViewById(id);
      if (swUseLocalTime == null) {
        break missingId;
      }

      // The toolbar is looked up as a plain View because it is the root of an included layout,
      // which ToolbarBinding then wraps.
      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar's child views are resolved by ToolbarBinding.bind, not by the lookups in this
      // method.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // Reached only when every lookup above succeeded; the cast assumes the root view is a
      // LinearLayout.
      return new ActivityProfilePreferencesBinding((LinearLayout) rootView, dateTimeContainer,
          dateTimeHeader, dateTimeHelp, mutedUsersContainer, mutedUsersValue,
          notificationsContainer, notificationsHeader, notificationsHelp, scrollView,
          socialStatusContainer, socialStatusDivider, socialStatusValue, swAvailableForMessaging,
          swDirectoryDivider, swMessagingDivider, swNotifyAnnouncements, swNotifyMessages,
          swShowEmail, swShowEmailDivider, swShowInDirectory, swUseLocalTime, binding_toolbar);
    }
    // Turns the id into a readable resource name, for example
    // "com.telrerix.eventsential:id/dateTimeHelp".
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning null, so no caller ever holds a
    // binding with absent views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
