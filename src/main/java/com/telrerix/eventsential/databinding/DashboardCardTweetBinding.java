/*
 * Binds the title, container, progress bar and tweetStub frame of the dashboard_card_tweet layout
 * to typed fields. The inflate overloads create the view tree and pass its root to bind. bind
 * looks up the four required children in a fixed order and returns a holder whose root is the
 * FrameLayout; the first child not found aborts with a NullPointerException naming its resource
 * ID.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class DashboardCardTweetBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final TextView cardTitle;

  public final LinearLayout container;

  public final ProgressBar loading;

  public final FrameLayout tweetStub;

  private DashboardCardTweetBinding(FrameLayout rootView, TextView cardTitle,
      LinearLayout container, ProgressBar loading, FrameLayout tweetStub) {
    this.rootView = rootView;
    this.cardTitle = cardTitle;
    this.container = container;
    this.loading = loading;
    this.tweetStub = tweetStub;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardCardTweetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardCardTweetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes layout params; attaching is done separately by addView,
    // so bind receives the inflated root itself in both branches.
    View root = inflater.inflate(R.layout.dashboard_card_tweet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardCardTweetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookup order is cardTitle, container, loading, tweetStub; if both loading and tweetStub were
    // missing, only loading would be reported because the block exits at the first null.
    missingId: {
      id = R.id.cardTitle;
      TextView cardTitle = rootView.findViewById(id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = rootView.findViewById(id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.tweetStub;
      FrameLayout tweetStub = rootView.findViewById(id);
      if (tweetStub == null) {
        break missingId;
      }

      return new DashboardCardTweetBinding((FrameLayout) rootView, cardTitle, container, loading,
          tweetStub);
    }
    // getResourceName turns the numeric ID into its package:id/name form, so the message names the
    // view rather than printing an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
