/*
 * Turns the fragment_schedule layout into an object whose final fields hold its views with their
 * exact types. Either inflate overload builds the view tree and hands its root to bind. bind finds
 * each required id under that root in a fixed order and returns a binding only when all of them
 * were found; otherwise it throws, naming the first id that failed. The root must be a
 * RelativeLayout. The control panel's subtree is wrapped in its own ListControlPanelBinding
 * instead of being kept as a raw view.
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
import com.telrerix.eventsential.layout.NestedScrollingListView;

public final class FragmentScheduleBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which narrows ViewBinding's View return type to
   * RelativeLayout so callers need no cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * A nested binding rather than a view: bind first finds the controlPanel view, then passes it to
   * ListControlPanelBinding.bind, so the panel's own children are reached through this object.
   */
  @NonNull
  public final ListControlPanelBinding controlPanel;

  @NonNull
  public final FrameLayout jumpToNowBottom;

  @NonNull
  public final ImageView jumpToNowBottomButton;

  @NonNull
  public final View jumpToNowBottomButtonBackground;

  @NonNull
  public final TextView jumpToNowBottomText;

  @NonNull
  public final FrameLayout jumpToNowTop;

  @NonNull
  public final ImageView jumpToNowTopButton;

  @NonNull
  public final View jumpToNowTopButtonBackground;

  @NonNull
  public final TextView jumpToNowTopText;

  @NonNull
  public final NestedScrollingListView listView;

  @NonNull
  public final FrameLayout mainContent;

  @NonNull
  public final TextView noItems;

  /**
   * Private, so bind is the only way to create an instance. Every argument has passed a null check
   * there, which is what backs the NonNull annotations on the public fields.
   */
  private FragmentScheduleBinding(@NonNull RelativeLayout rootView,
      @NonNull ListControlPanelBinding controlPanel, @NonNull FrameLayout jumpToNowBottom,
      @NonNull ImageView jumpToNowBottomButton, @NonNull View jumpToNowBottomButtonBackground,
      @NonNull TextView jumpToNowBottomText, @NonNull FrameLayout jumpToNowTop,
      @NonNull ImageView jumpToNowTopButton, @NonNull View jumpToNowTopButtonBackground,
      @NonNull TextView jumpToNowTopText, @NonNull NestedScrollingListView listView,
      @NonNull FrameLayout mainContent, @NonNull TextView noItems) {
    this.rootView = rootView;
    this.controlPanel = controlPanel;
    this.jumpToNowBottom = jumpToNowBottom;
    this.jumpToNowBottomButton = jumpToNowBottomButton;
    this.jumpToNowBottomButtonBackground = jumpToNowBottomButtonBackground;
    this.jumpToNowBottomText = jumpToNowBottomText;
    this.jumpToNowTop = jumpToNowTop;
    this.jumpToNowTopButton = jumpToNowTopButton;
    this.jumpToNowTopButtonBackground = jumpToNowTopButtonBackground;
    this.jumpToNowTopText = jumpToNowTopText;
    this.listView = listView;
    this.mainContent = mainContent;
    this.noItems = noItems;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is attached nowhere;
    // the caller must add it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but attach=false lets the inflater derive the root's layout parameters from
    // parent while leaving attachment to the explicit addView below. attachToParent=true therefore
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_schedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScheduleBinding bind(@NonNull View rootView) {
    // The id of each lookup is kept so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this labelled block with id still set to the id that failed,
    // which skips the return. The ids are tried in alphabetical order, so if jumpToNowTop and
    // noItems were both missing, jumpToNowTop is the one reported.
    missingId: {
      id = R.id.controlPanel;
      // The raw view is found before it is wrapped, so a missing panel is reported here under its
      // own id.
      View controlPanel = rootView.findViewById(id);
      if (controlPanel == null) {
        break missingId;
      }
      ListControlPanelBinding binding_controlPanel = ListControlPanelBinding.bind(controlPanel);

      id = R.id.jumpToNowBottom;
      // findViewById searches rootView and all its descendants. Its generic result is cast to the
      // declared type, so a view with this id but another class throws ClassCastException rather
      // than reaching the missing-id report.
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
      View jumpToNowBottomButtonBackground = rootView.findViewById(id);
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

      id = R.id.listView;
      NestedScrollingListView listView = rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.mainContent;
      FrameLayout mainContent = rootView.findViewById(id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.noItems;
      TextView noItems = rootView.findViewById(id);
      if (noItems == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; any other root class fails here,
      // after every lookup has already succeeded.
      return new FragmentScheduleBinding((RelativeLayout) rootView, binding_controlPanel,
          jumpToNowBottom, jumpToNowBottomButton, jumpToNowBottomButtonBackground,
          jumpToNowBottomText, jumpToNowTop, jumpToNowTopButton, jumpToNowTopButtonBackground,
          jumpToNowTopText, listView, mainContent, noItems);
    }
    // The name has the form package:type/entry, giving for example "Missing required view with ID:
    // com.telrerix.eventsential:id/noItems".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
