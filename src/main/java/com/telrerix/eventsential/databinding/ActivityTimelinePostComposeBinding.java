/*
 * Provides typed fields for the timeline post compose layout under a RelativeLayout root. The
 * layout has a text field, a photo area with upload progress views, camera, gallery and session
 * rows, separators, a scroll view, and two included layouts, avatar and toolbar. inflate loads the
 * layout and passes its root to bind, or a caller can bind an existing root directly. bind looks
 * up all nineteen children in field order and wraps each include in its nested binding as soon as
 * it is found. It builds the instance only when none is missing; otherwise it throws a
 * NullPointerException naming the first absent ID.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityTimelinePostComposeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Nested binding for the included avatar layout rather than a view; bind builds it from the view
   * under R.id.avatar.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final ImageView cameraIcon;

  @NonNull
  public final LinearLayout cameraRow;

  @NonNull
  public final View cameraSeparator;

  /**
   * Typed as EditText, so the lookup also accepts any EditText subclass the layout declares under
   * this ID.
   */
  @NonNull
  public final EditText content;

  @NonNull
  public final ImageView galleryIcon;

  @NonNull
  public final LinearLayout galleryRow;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final FrameLayout photoContainer;

  @NonNull
  public final ImageButton photoDelete;

  @NonNull
  public final ProgressBar photoUploadProgressBar;

  @NonNull
  public final LinearLayout photoUploadProgressContainer;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final ImageButton sessionClear;

  @NonNull
  public final ImageView sessionIcon;

  @NonNull
  public final TextView sessionLabel;

  /**
   * A container whose lookup is independent of its children: sessionIcon, sessionLabel and
   * sessionClear are each found from the root, not from this row.
   */
  @NonNull
  public final RelativeLayout sessionRow;

  @NonNull
  public final View sessionSeparator;

  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Private and called only from bind after every lookup has returned non-null, so none of the
   * twenty fields can be null.
   */
  private ActivityTimelinePostComposeBinding(@NonNull RelativeLayout rootView,
      @NonNull AvatarBinding avatar, @NonNull ImageView cameraIcon,
      @NonNull LinearLayout cameraRow, @NonNull View cameraSeparator, @NonNull EditText content,
      @NonNull ImageView galleryIcon, @NonNull LinearLayout galleryRow, @NonNull ImageView photo,
      @NonNull FrameLayout photoContainer, @NonNull ImageButton photoDelete,
      @NonNull ProgressBar photoUploadProgressBar,
      @NonNull LinearLayout photoUploadProgressContainer, @NonNull ScrollView scrollView,
      @NonNull ImageButton sessionClear, @NonNull ImageView sessionIcon, @NonNull TextView sessionLabel,
      @NonNull RelativeLayout sessionRow, @NonNull View sessionSeparator,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.cameraIcon = cameraIcon;
    this.cameraRow = cameraRow;
    this.cameraSeparator = cameraSeparator;
    this.content = content;
    this.galleryIcon = galleryIcon;
    this.galleryRow = galleryRow;
    this.photo = photo;
    this.photoContainer = photoContainer;
    this.photoDelete = photoDelete;
    this.photoUploadProgressBar = photoUploadProgressBar;
    this.photoUploadProgressContainer = photoUploadProgressContainer;
    this.scrollView = scrollView;
    this.sessionClear = sessionClear;
    this.sessionIcon = sessionIcon;
    this.sessionLabel = sessionLabel;
    this.sessionRow = sessionRow;
    this.sessionSeparator = sessionSeparator;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTimelinePostComposeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller adds the returned root wherever
    // it is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTimelinePostComposeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes the inflater return the layout's own root, which
    // bind then searches.
    View root = inflater.inflate(R.layout.activity_timeline_post_compose, parent, false);
    if (attachToParent) {
      // parent must not be null here when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTimelinePostComposeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup breaks out on null, so execution reaches the constructor only when all nineteen
    // children exist.
    missingId: {
      // avatar is checked first, so when the layout lacks both the avatar and the toolbar,
      // R.id.avatar is the one reported.
      id = R.id.avatar;
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      // Built before the remaining lookups; if one of them fails later, this nested binding is
      // discarded along with everything else.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.cameraIcon;
      ImageView cameraIcon = rootView.findViewById(id);
      if (cameraIcon == null) {
        break missingId;
      }

      id = R.id.cameraRow;
      LinearLayout cameraRow = rootView.findViewById(id);
      if (cameraRow == null) {
        break missingId;
      }

      id = R.id.cameraSeparator;
      View cameraSeparator = rootView.findViewById(id);
      if (cameraSeparator == null) {
        break missingId;
      }

      id = R.id.content;
      EditText content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.galleryIcon;
      ImageView galleryIcon = rootView.findViewById(id);
      if (galleryIcon == null) {
        break missingId;
      }

      id = R.id.galleryRow;
      LinearLayout galleryRow = rootView.findViewById(id);
      if (galleryRow == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = rootView.findViewById(id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.photoContainer;
      FrameLayout photoContainer = rootView.findViewById(id);
      if (photoContainer == null) {
        break missingId;
      }

      id = R.id.photoDelete;
      ImageButton photoDelete = rootView.findViewById(id);
      if (photoDelete == null) {
        break missingId;
      }

      id = R.id.photoUploadProgressBar;
      ProgressBar photoUploadProgressBar = rootView.findViewById(id);
      if (photoUploadProgressBar == null) {
        break missingId;
      }

      id = R.id.photoUploadProgressContainer;
      LinearLayout photoUploadProgressContainer = rootView.findViewById(id);
      if (photoUploadProgressContainer == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.sessionClear;
      ImageButton sessionClear = rootView.findViewById(id);
      if (sessionClear == null) {
        break missingId;
      }

      id = R.id.sessionIcon;
      ImageView sessionIcon = rootView.findViewById(id);
      if (sessionIcon == null) {
        break missingId;
      }

      id = R.id.sessionLabel;
      TextView sessionLabel = rootView.findViewById(id);
      if (sessionLabel == null) {
        break missingId;
      }

      id = R.id.sessionRow;
      RelativeLayout sessionRow = rootView.findViewById(id);
      if (sessionRow == null) {
        break missingId;
      }

      id = R.id.sessionSeparator;
      View sessionSeparator = rootView.findViewById(id);
      if (sessionSeparator == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // Last lookup: the toolbar include is wrapped only after the eighteen earlier views were
      // found.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The cast to RelativeLayout is the final check, so a root of another type gives a
      // ClassCastException instead of the missing-view message.
      return new ActivityTimelinePostComposeBinding((RelativeLayout) rootView, binding_avatar,
          cameraIcon, cameraRow, cameraSeparator, content, galleryIcon, galleryRow, photo,
          photoContainer, photoDelete, photoUploadProgressBar, photoUploadProgressContainer,
          scrollView, sessionClear, sessionIcon, sessionLabel, sessionRow, sessionSeparator,
          binding_toolbar);
    }
    // Since id was set before the failing lookup, getResourceName yields that view's name, for
    // example one ending in id/photoDelete if only photoDelete is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
