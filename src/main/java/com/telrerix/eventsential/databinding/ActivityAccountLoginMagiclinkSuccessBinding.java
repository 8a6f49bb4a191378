/*
 * Binds the magic-link success screen, a ScrollView root, to typed fields for its title and body
 * texts, its email image, its three buttons and the included branded header. The inflate overloads
 * build the view tree and delegate to bind. bind resolves the seven children by id in a fixed
 * order and throws on the first one it cannot find. The header is wrapped in its own nested
 * binding; the rest are stored as found.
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

public final class ActivityAccountLoginMagiclinkSuccessBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView body;

  @NonNull
  public final ImageView emailImage;

  /**
   * A nested binding created from the view under R.id.header by HeaderBrandedBinding.bind.
   */
  @NonNull
  public final HeaderBrandedBinding header;

  @NonNull
  public final AppCompatButton openEmailApp;

  @NonNull
  public final AppCompatButton passwordLogin;

  @NonNull
  public final AppCompatButton resendLink;

  @NonNull
  public final TextView title;

  /**
   * Private, so instances are produced only by bind, once every child lookup has returned a view.
   */
  private ActivityAccountLoginMagiclinkSuccessBinding(@NonNull ScrollView rootView,
      @NonNull TextView body, @NonNull ImageView emailImage, @NonNull HeaderBrandedBinding header,
      @NonNull AppCompatButton openEmailApp, @NonNull AppCompatButton passwordLogin,
      @NonNull AppCompatButton resendLink, @NonNull TextView title) {
    this.rootView = rootView;
    this.body = body;
    this.emailImage = emailImage;
    this.header = header;
    this.openEmailApp = openEmailApp;
    this.passwordLogin = passwordLogin;
    this.resendLink = resendLink;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountLoginMagiclinkSuccessBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountLoginMagiclinkSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so the inflater returns this layout's own root, taking only layout params
    // from the parent; attaching happens below.
    View root = inflater.inflate(R.layout.activity_account_login_magiclink_success, parent, false);
    if (attachToParent) {
      // Requesting attachment with a null parent throws NullPointerException on this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountLoginMagiclinkSuccessBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.body;
      TextView body = rootView.findViewById(id);
      if (body == null) {
        break missingId;
      }

      id = R.id.emailImage;
      ImageView emailImage = rootView.findViewById(id);
      if (emailImage == null) {
        break missingId;
      }

      id = R.id.header;
      // The header is found as a plain View and passed to HeaderBrandedBinding.bind. The
      // openEmailApp lookup and those after it wait for that call.
      View header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }
      HeaderBrandedBinding headerBinding = HeaderBrandedBinding.bind(header);

      id = R.id.openEmailApp;
      AppCompatButton openEmailApp = rootView.findViewById(id);
      if (openEmailApp == null) {
        break missingId;
      }

      id = R.id.passwordLogin;
      AppCompatButton passwordLogin = rootView.findViewById(id);
      if (passwordLogin == null) {
        break missingId;
      }

      id = R.id.resendLink;
      AppCompatButton resendLink = rootView.findViewById(id);
      if (resendLink == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // All seven lookups succeeded by this point. The cast requires the root to be a ScrollView,
      // so a layout rooted in another view type throws ClassCastException here.
      return new ActivityAccountLoginMagiclinkSuccessBinding((ScrollView) rootView, body, emailImage,
          headerBinding, openEmailApp, passwordLogin, resendLink, title);
    }
    // id is the first id whose lookup failed. For example, if emailImage and title are both
    // missing, the message names emailImage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
