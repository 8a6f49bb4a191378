/*
 * Holds typed references to the views of the session picker layout, so callers reach them through
 * fields instead of repeated lookups. A caller either inflates the layout through one of the
 * inflate methods, which end in bind, or passes an already inflated root straight to bind. bind
 * resolves every required view by ID inside a labelled block and wraps the included snackbar and
 * toolbar in their own bindings. Only then does it build the instance. If any view is absent, the
 * first one missing in lookup order is named in a NullPointerException, and no binding is
 * returned.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

/**
 * Every public field is final and set once by the private constructor, so a binding keeps pointing
 * at the views found when it was built.
 */
public final class ActivitySessionPickerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout jumpToNowBottom;

  @NonNull
  public final ImageView jumpToNowBottomButton;

  @NonNull
  public final ImageView jumpToNowBottomButtonBackground;

  @NonNull
  public final TextView jumpToNowBottomText;

  @NonNull
  public final FrameLayout jumpToNowTop;

  @NonNull
  public final ImageView jumpToNowTopButton;

  /**
   * Looked up as a plain View, unlike its bottom counterpart, which is an ImageView, so only View
   * methods are available here without a cast.
   */
  @NonNull
  public final View jumpToNowTopButtonBackground;

  @NonNull
  public final TextView jumpToNowTopText;

  @NonNull
  public final FrameLayout mainContent;

  @NonNull
  public final ListView scheduleListView;

  @NonNull
  public final TextView scheduleNoItems;

  @NonNull
  public final ToggleButton scheduleTabButtonAllSessions;

  @NonNull
  public final ToggleButton scheduleTabButtonMySchedule;

  @NonNull
  public final LinearLayout scheduleTabContainer;

  /**
   * Nested binding for the included snackbar layout, built by SnackbarBinding.bind from the view
   * found under R.id.snackbar; its children are reached through that binding.
   */
  @NonNull
  public final SnackbarBinding snackbar;

  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Private, so bind is the only way to create an instance, and bind calls it only after every
   * lookup has returned a non-null view.
   */
  private ActivitySessionPickerBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout jumpToNowBottom, @NonNull ImageView jumpToNowBottomButton,
      @NonNull ImageView jumpToNowBottomButtonBackground, @NonNull TextView jumpToNowBottomText,
      @NonNull FrameLayout jumpToNowTop, @NonNull ImageView jumpToNowTopButton,
      @NonNull View jumpToNowTopButtonBackground, @NonNull TextView jumpToNowTopText,
      @NonNull FrameLayout mainContent, @NonNull ListView scheduleListView,
      @NonNull TextView scheduleNoItems, @NonNull ToggleButton scheduleTabButtonAllSessions,
      @NonNull ToggleButton scheduleTabButtonMySchedule, @NonNull LinearLayout scheduleTabContainer,
      @NonNull SnackbarBinding snackbar, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.jumpToNowBottom = jumpToNowBottom;
    this.jumpToNowBottomButton = jumpToNowBottomButton;
    this.jumpToNowBottomButtonBackground = jumpToNowBottomButtonBackground;
    this.jumpToNowBottomText = jumpToNowBottomText;
    this.jumpToNowTop = jumpToNowTop;
    this.jumpToNowTopButton = jumpToNowTopButton;
    this.jumpToNowTopButtonBackground = jumpToNowTopButtonBackground;
    this.jumpToNowTopText = jumpToNowTopText;
    this.mainContent = mainContent;
    this.scheduleListView = scheduleListView;
    this.scheduleNoItems = scheduleNoItems;
    this.scheduleTabButtonAllSessions = scheduleTabButtonAllSessions;
    this.scheduleTabButtonMySchedule = scheduleTabButtonMySchedule;
    this.scheduleTabContainer = scheduleTabContainer;
    this.snackbar = snackbar;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySessionPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's XML layout parameters have no container to be
    // resolved against; use the three-argument form when a parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySessionPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach. Passing the parent only lets it build layout
    // parameters, and attaching is done separately below, so bind always receives the layout's own
    // root rather than the parent.
    View root = inflater.inflate(R.layout.activity_session_picker, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; the root is added as the
      // parent's last child.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySessionPickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this block to the throw below and skips the constructor, so
    // a partly bound object is never returned.
    missingId: {
      // id is updated before every lookup so that, on a break, it still holds the ID that was not
      // found. For example, if scheduleNoItems is absent, id equals R.id.scheduleNoItems and the
      // ten views before it were found.
      id = R.id.jumpToNowBottom;
      FrameLayout jumpToNowBottom = rootView.findViewById(id);
      if (jumpToNowBottom == null) {
        break missingId;
      }

      id = R.id.jumpToNowBottomButton;
      ImageView jumpToNowBottomButton = rootView.findViewById(id);
      if (jumpToNowBottomButton == null) {
        break missingId;
      }

      id = R.id.jumpToNowBottomButtonBackground;
      ImageView jumpToNowBottomButtonBackground = rootView.findViewById(id);
      if (jumpToNowBottomButtonBackground == null) {
        break missingId;
      }

      id = R.id.jumpToNowBottomText;
      TextView jumpToNowBottomText = rootView.findViewById(id);
      if (jumpToNowBottomText == null) {
        break missingId;
      }

      id = R.id.jumpToNowTop;
      FrameLayout jumpToNowTop = rootView.findViewById(id);
      if (jumpToNowTop == null) {
        break missingId;
      }

      id = R.id.jumpToNowTopButton;
      ImageView jumpToNowTopButton = rootView.findViewById(id);
      if (jumpToNowTopButton == null) {
        break missingId;
      }

      id = R.id.jumpToNowTopButtonBackground;
      View jumpToNowTopButtonBackground = rootView.findViewById(id);
      if (jumpToNowTopButtonBackground == null) {
        break missingId;
      }

      id = R.id.jumpToNowTopText;
      TextView jumpToNowTopText = rootView.findViewById(id);
      if (jumpToNowTopText == null) {
        break missingId;
      }

      id = R.id.mainContent;
      FrameLayout mainContent = rootView.findViewById(id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.scheduleListView;
      ListView scheduleListView = rootView.findViewById(id);
      if (scheduleListView == null) {
        break missingId;
      }

      id = R.id.scheduleNoItems;
      TextView scheduleNoItems = rootView.findViewById(id);
      if (scheduleNoItems == null) {
        break missingId;
      }

      id = R.id.scheduleTabButtonAllSessions;
      ToggleButton scheduleTabButtonAllSessions = rootView.findViewById(id);
      if (scheduleTabButtonAllSessions == null) {
        break missingId;
      }

      id = R.id.scheduleTabButtonMySchedule;
      ToggleButton scheduleTabButtonMySchedule = rootView.findViewById(id);
      if (scheduleTabButtonMySchedule == null) {
        break missingId;
      }

      id = R.id.scheduleTabContainer;
      LinearLayout scheduleTabContainer = rootView.findViewById(id);
      if (scheduleTabContainer == null) {
        break missingId;
      }

      id = R.id.snackbar;
      View snackbar = rootView.findViewById(id);
      if (snackbar == null) {
        break missingId;
      }
      // The include's root view is handed to SnackbarBinding.bind, which resolves that layout's
      // own children; anything it throws is not caught here.
      SnackbarBinding binding_snackbar = SnackbarBinding.bind(snackbar);

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The cast assumes the inflated root is a RelativeLayout. It runs only after all lookups
      // succeed, so a wrong root type surfaces as a ClassCastException rather than as the
      // missing-view error.
      return new ActivitySessionPickerBinding((RelativeLayout) rootView, jumpToNowBottom,
          jumpToNowBottomButton, jumpToNowBottomButtonBackground, jumpToNowBottomText,
          jumpToNowTop, jumpToNowTopButton, jumpToNowTopButtonBackground, jumpToNowTopText,
          mainContent, scheduleListView, scheduleNoItems, scheduleTabButtonAllSessions,
          scheduleTabButtonMySchedule, scheduleTabContainer, binding_snackbar, binding_toolbar);
    }
    // getResourceName turns the numeric ID into its package:type/name form, so the message names
    // the missing view, for example one ending in id/toolbar when only the toolbar is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
