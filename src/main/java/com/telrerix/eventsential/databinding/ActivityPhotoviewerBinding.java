/*
 * Gives typed access to the photo viewer layout: two ImageButtons, a zoomable PhotoView and a
 * ProgressBar. inflate builds the tree and hands it to bind, which finds each child by id in a
 * fixed order and returns the holder or throws for the first one absent.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.github.chrisbanes.photoview.PhotoView;
import com.telrerix.eventsential.R;

public final class ActivityPhotoviewerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton close;

  @NonNull
  public final PhotoView photo;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ImageButton share;

  private ActivityPhotoviewerBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton close,
      @NonNull PhotoView photo, @NonNull ProgressBar progress, @NonNull ImageButton share) {
    this.rootView = rootView;
    this.close = close;
    this.photo = photo;
    this.progress = progress;
    this.share = share;
  }

  /**
   * Narrows ViewBinding's View return to RelativeLayout, which holds because bind casts the root.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoviewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoviewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching lets the root take layout params suited to
    // it; a true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_photoviewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoviewerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.close;
      ImageButton close = rootView.findViewById(id);
      if (close == null) {
        break missingId;
      }

      id = R.id.photo;
      // findViewById is generic, so the cast to PhotoView happens at this assignment; a view of
      // another class under this id throws ClassCastException rather than breaking out.
      PhotoView photo = rootView.findViewById(id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.share;
      ImageButton share = rootView.findViewById(id);
      if (share == null) {
        break missingId;
      }

      return new ActivityPhotoviewerBinding((RelativeLayout) rootView, close, photo, progress,
          share);
    }
    // id still holds the constant of the lookup that broke out, e.g. R.id.progress when close and
    // photo were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
