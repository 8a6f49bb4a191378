/*
 * Binds the views of the activity_onboarding_welcome layout to typed fields. inflate builds the
 * view tree from the layout and hands its root to bind. bind finds each required child by id and
 * passes them all to the private constructor. A caller that already holds an inflated tree can
 * call bind directly. All fields are final and set once, so bind either returns a complete binding
 * or throws.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityOnboardingWelcomeBinding implements ViewBinding {
  /**
   * Root of the inflated layout, exposed through getRoot. bind casts the given view to
   * RelativeLayout, so the layout's top element must be one, or a ClassCastException follows once
   * every lookup has passed.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton login;

  @NonNull
  public final LinearLayout loginContainer;

  @NonNull
  public final TextView noResults;

  @NonNull
  public final RecyclerView results;

  @NonNull
  public final EditText search;

  @NonNull
  public final RelativeLayout transitionContainer;

  @NonNull
  public final LinearLayout welcomeContainer;

  private ActivityOnboardingWelcomeBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton login, @NonNull LinearLayout loginContainer,
      @NonNull TextView noResults, @NonNull RecyclerView results, @NonNull EditText search,
      @NonNull RelativeLayout transitionContainer, @NonNull LinearLayout welcomeContainer) {
    this.rootView = rootView;
    this.login = login;
    this.loginContainer = loginContainer;
    this.noResults = noResults;
    this.results = results;
    this.search = search;
    this.transitionContainer = transitionContainer;
    this.welcomeContainer = welcomeContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root gets no layout parameters from a
    // parent until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root.
    // attachToRoot is false, so the call returns the layout's own root rather than the parent, and
    // bind can look up children under it.
    View root = inflater.inflate(R.layout.activity_onboarding_welcome, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly; a null parent gives a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingWelcomeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    // Views are checked in a fixed order, and the first absent one ends the search. For example,
    // if both results and search were missing, results is reported because it is looked up first.
    missingId: {
      id = R.id.login;
      AppCompatButton login = rootView.findViewById(id);
      if (login == null) {
        break missingId;
      }

      id = R.id.loginContainer;
      LinearLayout loginContainer = rootView.findViewById(id);
      if (loginContainer == null) {
        break missingId;
      }

      id = R.id.noResults;
      TextView noResults = rootView.findViewById(id);
      if (noResults == null) {
        break missingId;
      }

      id = R.id.results;
      RecyclerView results = rootView.findViewById(id);
      if (results == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = rootView.findViewById(id);
      if (search == null) {
        break missingId;
      }

      id = R.id.transitionContainer;
      RelativeLayout transitionContainer = rootView.findViewById(id);
      if (transitionContainer == null) {
        break missingId;
      }

      id = R.id.welcomeContainer;
      LinearLayout welcomeContainer = rootView.findViewById(id);
      if (welcomeContainer == null) {
        break missingId;
      }

      return new ActivityOnboardingWelcomeBinding((RelativeLayout) rootView, login, loginContainer,
          noResults, results, search, transitionContainer, welcomeContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
