/*
 * Gives typed access to the content, flag, photo and timestamp views of the
 * listitem_timeline_comment layout, with photo wrapped in an AvatarBinding. inflate creates the
 * tree and delegates to bind, which checks each id and fails fast on the first one absent.
 * ListitemTimelinePostBinding also calls bind directly on each of its two embedded comment views,
 * so those views must meet the same rules.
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

public final class ListitemTimelineCommentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView content;

  @NonNull
  public final ImageView flag;

  @NonNull
  public final AvatarBinding photo;

  @NonNull
  public final TextView timestamp;

  private ListitemTimelineCommentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView content, @NonNull ImageView flag, @NonNull AvatarBinding photo,
      @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.content = content;
    this.flag = flag;
    this.photo = photo;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemTimelineCommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemTimelineCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the comment root, which bind needs. Attaching, when
    // asked, happens afterwards through addView, so parent must then be non-null.
    View root = inflater.inflate(R.layout.listitem_timeline_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemTimelineCommentBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id".
    int id;
    // Lookups run in the order content, flag, photo, timestamp. The first missing one breaks out
    // with its id kept for the message.
    missingId: {
      id = R.id.content;
      TextView content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.flag;
      ImageView flag = rootView.findViewById(id);
      if (flag == null) {
        break missingId;
      }

      id = R.id.photo;
      View photo = rootView.findViewById(id);
      if (photo == null) {
        break missingId;
      }
      AvatarBinding binding_photo = AvatarBinding.bind(photo);

      id = R.id.timestamp;
      TextView timestamp = rootView.findViewById(id);
      if (timestamp == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root. Because bind is also reached from
      // ListitemTimelinePostBinding, the comment1 and comment2 views in that layout must be
      // RelativeLayouts too.
      return new ListitemTimelineCommentBinding((RelativeLayout) rootView, content, flag,
          binding_photo, timestamp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
