/*
 * Holds typed references to the community promo layout: two images, a button and a text view under
 * a ScrollView root. The inflate overloads create the view tree from R.layout.fragment_community
 * and pass its root to bind. bind looks up each child by ID in a fixed order and builds the
 * binding only when all four exist. Otherwise it throws a NullPointerException that names the
 * first missing ID.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class FragmentCommunityBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView googlePlayBadge;

  @NonNull
  public final AppCompatButton launchIt;

  @NonNull
  public final ImageView memberCentricLogo;

  @NonNull
  public final TextView promoText;

  /**
   * Private, so every instance comes from bind with all four children already checked as non-null.
   */
  private FragmentCommunityBinding(@NonNull ScrollView rootView,
      @NonNull ImageView googlePlayBadge, @NonNull AppCompatButton launchIt,
      @NonNull ImageView memberCentricLogo, @NonNull TextView promoText) {
    this.rootView = rootView;
    this.googlePlayBadge = googlePlayBadge;
    this.launchIt = launchIt;
    this.memberCentricLogo = memberCentricLogo;
    this.promoText = promoText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCommunityBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the caller must add the returned root to
    // a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCommunityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view; the if below does that. Passing true with a null
    // parent makes addView throw.
    View root = inflater.inflate(R.layout.fragment_community, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCommunityBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before every lookup so that, after a break, it names the view that was absent
    // rather than one found earlier.
    missingId: {
      id = R.id.googlePlayBadge;
      ImageView googlePlayBadge = (ImageView) rootView.findViewById(id);
      if (googlePlayBadge == null) {
        break missingId;
      }

      id = R.id.launchIt;
      AppCompatButton launchIt = (AppCompatButton) rootView.findViewById(id);
      if (launchIt == null) {
        break missingId;
      }

      id = R.id.memberCentricLogo;
      ImageView memberCentricLogo = (ImageView) rootView.findViewById(id);
      if (memberCentricLogo == null) {
        break missingId;
      }

      id = R.id.promoText;
      TextView promoText = (TextView) rootView.findViewById(id);
      if (promoText == null) {
        break missingId;
      }

      // The root is cast to ScrollView only after all lookups pass, so a wrong root type shows up
      // as ClassCastException, not as a missing-view error.
      return new FragmentCommunityBinding((ScrollView) rootView, googlePlayBadge, launchIt,
          memberCentricLogo, promoText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
