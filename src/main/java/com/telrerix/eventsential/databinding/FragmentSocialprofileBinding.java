/*
 * Holds direct references to every view the fragment_socialprofile layout needs, so callers reach
 * them as fields instead of looking each one up by id. The two inflate methods build the view tree
 * from that layout and hand its root to bind, which is the only path to the private constructor.
 * bind finds each required view under the root in a fixed order, wraps three of them in their own
 * binding objects, and stops at the first id it cannot find, throwing with that id's resource
 * name. Once built, an instance never changes: every field is final and was checked non-null
 * before construction, and getRoot returns the ScrollView at the top of the tree.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

/**
 * Implementing ViewBinding lets code that only knows that interface ask for the root view, while
 * the covariant getRoot below gives callers of this class the ScrollView type without a cast.
 */
public final class FragmentSocialprofileBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the same object that bind casts and also
   * stores in the public scrollView field.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * A nested binding rather than a raw view: bind finds the view with this id and passes it to
   * AccessDeniedSectionBinding.bind, so that section's own child views are resolved there, not in
   * this class.
   */
  @NonNull
  public final AccessDeniedSectionBinding accessDenied;

  @NonNull
  public final FrameLayout accessDeniedContainer;

  @NonNull
  public final LinearLayout contactInfoContainer;

  @NonNull
  public final TextView contactInfoHeader;

  @NonNull
  public final LinearLayout externalIdentitiesContainer;

  @NonNull
  public final RelativeLayout headerContainer;

  @NonNull
  public final TextView muted;

  @NonNull
  public final LinearLayout outerContainer;

  /**
   * Built the same way as accessDenied, by passing the found view to AvatarBinding.bind; its
   * children are reached through this object.
   */
  @NonNull
  public final AvatarBinding profileAvatar;

  @NonNull
  public final TextView profileBio;

  @NonNull
  public final TextView profileBioHeader;

  @NonNull
  public final TextView profileCompany;

  @NonNull
  public final LinearLayout profileContainer;

  /**
   * The email, phone and website rows under both the profile and roster prefixes each come as a
   * set of four fields: the text, a disclosure ImageView, a divider and the enclosing
   * RelativeLayout row.
   */
  @NonNull
  public final TextView profileEmail;

  @NonNull
  public final ImageView profileEmailDisclosure;

  /**
   * Typed as plain View, so only View methods are available on the dividers without a cast.
   */
  @NonNull
  public final View profileEmailDivider;

  @NonNull
  public final RelativeLayout profileEmailRow;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final TextView profilePhone;

  @NonNull
  public final ImageView profilePhoneDisclosure;

  @NonNull
  public final View profilePhoneDivider;

  @NonNull
  public final RelativeLayout profilePhoneRow;

  @NonNull
  public final TextView profileTitle;

  @NonNull
  public final TextView profileWebsite;

  @NonNull
  public final ImageView profileWebsiteDisclosure;

  @NonNull
  public final View profileWebsiteDivider;

  @NonNull
  public final RelativeLayout profileWebsiteRow;

  /**
   * A second AvatarBinding, bound from a different view than profileAvatar, so the two are
   * separate instances and changes through one do not reach the other's views.
   */
  @NonNull
  public final AvatarBinding rosterAvatar;

  @NonNull
  public final TextView rosterCompany;

  /**
   * The two custom rows differ: rosterCustom1 has text, label, divider and row, while
   * rosterCustom2 has text, label and row but no divider field.
   */
  @NonNull
  public final TextView rosterCustom1;

  @NonNull
  public final View rosterCustom1Divider;

  @NonNull
  public final TextView rosterCustom1Label;

  @NonNull
  public final RelativeLayout rosterCustom1Row;

  @NonNull
  public final TextView rosterCustom2;

  @NonNull
  public final TextView rosterCustom2Label;

  @NonNull
  public final RelativeLayout rosterCustom2Row;

  @NonNull
  public final TextView rosterEmail;

  @NonNull
  public final ImageView rosterEmailDisclosure;

  @NonNull
  public final View rosterEmailDivider;

  @NonNull
  public final RelativeLayout rosterEmailRow;

  @NonNull
  public final TextView rosterHeader;

  @NonNull
  public final RelativeLayout rosterHeaderContainer;

  @NonNull
  public final View rosterHeaderDivider;

  @NonNull
  public final TextView rosterName;

  @NonNull
  public final TextView rosterPhone;

  @NonNull
  public final ImageView rosterPhoneDisclosure;

  @NonNull
  public final View rosterPhoneDivider;

  @NonNull
  public final RelativeLayout rosterPhoneRow;

  @NonNull
  public final LinearLayout rosterSection;

  @NonNull
  public final TextView rosterTitle;

  @NonNull
  public final TextView rosterWebsite;

  @NonNull
  public final ImageView rosterWebsiteDisclosure;

  @NonNull
  public final View rosterWebsiteDivider;

  @NonNull
  public final RelativeLayout rosterWebsiteRow;

  /**
   * Not found by id: bind fills this by casting the root itself, so it and getRoot always return
   * the same ScrollView.
   */
  @NonNull
  public final ScrollView scrollView;

  /**
   * Typed as AppCompatButton, so a view under this id of any other class fails the typed lookup in
   * bind instead of binding.
   */
  @NonNull
  public final AppCompatButton sendMessage;

  private FragmentSocialprofileBinding(@NonNull ScrollView rootView,
      @NonNull AccessDeniedSectionBinding accessDenied,
      @NonNull FrameLayout accessDeniedContainer, @NonNull LinearLayout contactInfoContainer,
      @NonNull TextView contactInfoHeader, @NonNull LinearLayout externalIdentitiesContainer,
      @NonNull RelativeLayout headerContainer, @NonNull TextView muted,
      @NonNull LinearLayout outerContainer, @NonNull AvatarBinding profileAvatar,
      @NonNull TextView profileBio, @NonNull TextView profileBioHeader,
      @NonNull TextView profileCompany, @NonNull LinearLayout profileContainer,
      @NonNull TextView profileEmail, @NonNull ImageView profileEmailDisclosure,
      @NonNull View profileEmailDivider, @NonNull RelativeLayout profileEmailRow,
      @NonNull TextView profileName, @NonNull TextView profilePhone,
      @NonNull ImageView profilePhoneDisclosure, @NonNull View profilePhoneDivider,
      @NonNull RelativeLayout profilePhoneRow, @NonNull TextView profileTitle,
      @NonNull TextView profileWebsite, @NonNull ImageView profileWebsiteDisclosure,
      @NonNull View profileWebsiteDivider, @NonNull RelativeLayout profileWebsiteRow,
      @NonNull AvatarBinding rosterAvatar, @NonNull TextView rosterCompany,
      @NonNull TextView rosterCustom1, @NonNull View rosterCustom1Divider,
      @NonNull TextView rosterCustom1Label, @NonNull RelativeLayout rosterCustom1Row,
      @NonNull TextView rosterCustom2, @NonNull TextView rosterCustom2Label,
      @NonNull RelativeLayout rosterCustom2Row, @NonNull TextView rosterEmail,
      @NonNull ImageView rosterEmailDisclosure, @NonNull View rosterEmailDivider,
      @NonNull RelativeLayout rosterEmailRow, @NonNull TextView rosterHeader,
      @NonNull RelativeLayout rosterHeaderContainer, @NonNull View rosterHeaderDivider,
      @NonNull TextView rosterName, @NonNull TextView rosterPhone,
      @NonNull ImageView rosterPhoneDisclosure, @NonNull View rosterPhoneDivider,
      @NonNull RelativeLayout rosterPhoneRow, @NonNull LinearLayout rosterSection,
      @NonNull TextView rosterTitle, @NonNull TextView rosterWebsite,
      @NonNull ImageView rosterWebsiteDisclosure, @NonNull View rosterWebsiteDivider,
      @NonNull RelativeLayout rosterWebsiteRow, @NonNull ScrollView scrollView,
      @NonNull AppCompatButton sendMessage) {
    this.rootView = rootView;
    this.accessDenied = accessDenied;
    this.accessDeniedContainer = accessDeniedContainer;
    this.contactInfoContainer = contactInfoContainer;
    this.contactInfoHeader = contactInfoHeader;
    this.externalIdentitiesContainer = externalIdentitiesContainer;
    this.headerContainer = headerContainer;
    this.muted = muted;
    this.outerContainer = outerContainer;
    this.profileAvatar = profileAvatar;
    this.profileBio = profileBio;
    this.profileBioHeader = profileBioHeader;
    this.profileCompany = profileCompany;
    this.profileContainer = profileContainer;
    this.profileEmail = profileEmail;
    this.profileEmailDisclosure = profileEmailDisclosure;
    this.profileEmailDivider = profileEmailDivider;
    this.profileEmailRow = profileEmailRow;
    this.profileName = profileName;
    this.profilePhone = profilePhone;
    this.profilePhoneDisclosure = profilePhoneDisclosure;
    this.profilePhoneDivider = profilePhoneDivider;
    this.profilePhoneRow = profilePhoneRow;
    this.profileTitle = profileTitle;
    this.profileWebsite = profileWebsite;
    this.profileWebsiteDisclosure = profileWebsiteDisclosure;
    this.profileWebsiteDivider = profileWebsiteDivider;
    this.profileWebsiteRow = profileWebsiteRow;
    this.rosterAvatar = rosterAvatar;
    this.rosterCompany = rosterCompany;
    this.rosterCustom1 = rosterCustom1;
    this.rosterCustom1Divider = rosterCustom1Divider;
    this.rosterCustom1Label = rosterCustom1Label;
    this.rosterCustom1Row = rosterCustom1Row;
    this.rosterCustom2 = rosterCustom2;
    this.rosterCustom2Label = rosterCustom2Label;
    this.rosterCustom2Row = rosterCustom2Row;
    this.rosterEmail = rosterEmail;
    this.rosterEmailDisclosure = rosterEmailDisclosure;
    this.rosterEmailDivider = rosterEmailDivider;
    this.rosterEmailRow = rosterEmailRow;
    this.rosterHeader = rosterHeader;
    this.rosterHeaderContainer = rosterHeaderContainer;
    this.rosterHeaderDivider = rosterHeaderDivider;
    this.rosterName = rosterName;
    this.rosterPhone = rosterPhone;
    this.rosterPhoneDisclosure = rosterPhoneDisclosure;
    this.rosterPhoneDivider = rosterPhoneDivider;
    this.rosterPhoneRow = rosterPhoneRow;
    this.rosterSection = rosterSection;
    this.rosterTitle = rosterTitle;
    this.rosterWebsite = rosterWebsite;
    this.rosterWebsiteDisclosure = rosterWebsiteDisclosure;
    this.rosterWebsiteDivider = rosterWebsiteDivider;
    this.rosterWebsiteRow = rosterWebsiteRow;
    this.scrollView = scrollView;
    this.sendMessage = sendMessage;
  }

  /**
   * Returns the root stored at construction; no lookup happens here, so it is cheap to call
   * repeatedly.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as calling the three-argument form with no parent and attachToParent false, so the root
   * gets no layout params from a parent and is not added to any view group.
   */
  @NonNull
  public static FragmentSocialprofileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the parent must be non-null, because the root is added to it; with
   * a parent and false, the parent only informs the inflated root's layout params.
   */
  @NonNull
  public static FragmentSocialprofileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always passed as false here: with true, LayoutInflater returns the parent instead
    // of the layout's own root, and bind would then receive the wrong view to cast to ScrollView.
    View root = inflater.inflate(R.layout.fragment_socialprofile, parent, false);
    // Attaching by hand after inflation keeps the returned root the layout's own top view while
    // still giving callers the attach behaviour they asked for.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding after attaching means all lookups run against the finished tree; bind searches only
    // under root, so the parent's other children are never matched.
    return bind(root);
  }

  /**
   * Takes a root view that must be a ScrollView and contain every id below; on success it returns
   * a fully filled binding, otherwise it throws. It can be called on a view inflated elsewhere,
   * not just through inflate.
   */
  @NonNull
  public static FragmentSocialprofileBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // Any failed lookup breaks out of this labeled block to the throw after it; the normal exit is
    // the return at its end, so falling past the block means a view was missing.
    missingId: {
      id = R.id.accessDenied;
      // findViewById searches the root and all its descendants and returns the first match; the
      // generic return type is cast at each typed assignment, so a view of the wrong class under
      // an id throws ClassCastException there rather than reaching the null check.
      View accessDenied = rootView.findViewById(id);
      if (accessDenied == null) {
        break missingId;
      }
      // The nested bind runs as soon as the outer view is found, so a failure inside
      // AccessDeniedSectionBinding surfaces before the remaining lookups here are tried.
      AccessDeniedSectionBinding binding_accessDenied = AccessDeniedSectionBinding.bind(accessDenied);

      id = R.id.accessDeniedContainer;
      FrameLayout accessDeniedContainer = rootView.findViewById(id);
      if (accessDeniedContainer == null) {
        break missingId;
      }

      id = R.id.contactInfoContainer;
      LinearLayout contactInfoContainer = rootView.findViewById(id);
      if (contactInfoContainer == null) {
        break missingId;
      }

      id = R.id.contactInfoHeader;
      TextView contactInfoHeader = rootView.findViewById(id);
      if (contactInfoHeader == null) {
        break missingId;
      }

      id = R.id.externalIdentitiesContainer;
      LinearLayout externalIdentitiesContainer = rootView.findViewById(id);
      if (externalIdentitiesContainer == null) {
        break missingId;
      }

      id = R.id.headerContainer;
      RelativeLayout headerContainer = rootView.findViewById(id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.muted;
      TextView muted = rootView.findViewById(id);
      if (muted == null) {
        break missingId;
      }

      id = R.id.outerContainer;
      LinearLayout outerContainer = rootView.findViewById(id);
      if (outerContainer == null) {
        break missingId;
      }

      id = R.id.profileAvatar;
      // Looked up as plain View, since AvatarBinding.bind takes a View and does its own typing of
      // the children.
      View profileAvatar = rootView.findViewById(id);
      if (profileAvatar == null) {
        break missingId;
      }
      // Same nested pattern as accessDenied; the resulting binding, not the raw view, is what the
      // constructor receives.
      AvatarBinding binding_profileAvatar = AvatarBinding.bind(profileAvatar);

      id = R.id.profileBio;
      TextView profileBio = rootView.findViewById(id);
      if (profileBio == null) {
        break missingId;
      }

      id = R.id.profileBioHeader;
      TextView profileBioHeader = rootView.findViewById(id);
      if (profileBioHeader == null) {
        break missingId;
      }

      id = R.id.profileCompany;
      TextView profileCompany = rootView.findViewById(id);
      if (profileCompany == null) {
        break missingId;
      }

      id = R.id.profileContainer;
      LinearLayout profileContainer = rootView.findViewById(id);
      if (profileContainer == null) {
        break missingId;
      }

      id = R.id.profileEmail;
      TextView profileEmail = rootView.findViewById(id);
      if (profileEmail == null) {
        break missingId;
      }

      id = R.id.profileEmailDisclosure;
      ImageView profileEmailDisclosure = rootView.findViewById(id);
      if (profileEmailDisclosure == null) {
        break missingId;
      }

      id = R.id.profileEmailDivider;
      View profileEmailDivider = rootView.findViewById(id);
      if (profileEmailDivider == null) {
        break missingId;
      }

      id = R.id.profileEmailRow;
      RelativeLayout profileEmailRow = rootView.findViewById(id);
      if (profileEmailRow == null) {
        break missingId;
      }

      id = R.id.profileName;
      TextView profileName = rootView.findViewById(id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profilePhone;
      TextView profilePhone = rootView.findViewById(id);
      if (profilePhone == null) {
        break missingId;
      }

      id = R.id.profilePhoneDisclosure;
      ImageView profilePhoneDisclosure = rootView.findViewById(id);
      if (profilePhoneDisclosure == null) {
        break missingId;
      }

      id = R.id.profilePhoneDivider;
      View profilePhoneDivider = rootView.findViewById(id);
      if (profilePhoneDivider == null) {
        break missingId;
      }

      id = R.id.profilePhoneRow;
      RelativeLayout profilePhoneRow = rootView.findViewById(id);
      if (profilePhoneRow == null) {
        break missingId;
      }

      id = R.id.profileTitle;
      TextView profileTitle = rootView.findViewById(id);
      if (profileTitle == null) {
        break missingId;
      }

      id = R.id.profileWebsite;
      TextView profileWebsite = rootView.findViewById(id);
      if (profileWebsite == null) {
        break missingId;
      }

      id = R.id.profileWebsiteDisclosure;
      ImageView profileWebsiteDisclosure = rootView.findViewById(id);
      if (profileWebsiteDisclosure == null) {
        break missingId;
      }

      id = R.id.profileWebsiteDivider;
      View profileWebsiteDivider = rootView.findViewById(id);
      if (profileWebsiteDivider == null) {
        break missingId;
      }

      id = R.id.profileWebsiteRow;
      RelativeLayout profileWebsiteRow = rootView.findViewById(id);
      if (profileWebsiteRow == null) {
        break missingId;
      }

      id = R.id.rosterAvatar;
      View rosterAvatar = rootView.findViewById(id);
      if (rosterAvatar == null) {
        break missingId;
      }
      // Bound separately from profileAvatar: if both avatar ids pointed to one view, the two
      // AvatarBinding objects would share children.
      AvatarBinding binding_rosterAvatar = AvatarBinding.bind(rosterAvatar);

      id = R.id.rosterCompany;
      TextView rosterCompany = rootView.findViewById(id);
      if (rosterCompany == null) {
        break missingId;
      }

      id = R.id.rosterCustom1;
      TextView rosterCustom1 = rootView.findViewById(id);
      if (rosterCustom1 == null) {
        break missingId;
      }

      id = R.id.rosterCustom1Divider;
      View rosterCustom1Divider = rootView.findViewById(id);
      if (rosterCustom1Divider == null) {
        break missingId;
      }

      id = R.id.rosterCustom1Label;
      TextView rosterCustom1Label = rootView.findViewById(id);
      if (rosterCustom1Label == null) {
        break missingId;
      }

      id = R.id.rosterCustom1Row;
      RelativeLayout rosterCustom1Row = rootView.findViewById(id);
      if (rosterCustom1Row == null) {
        break missingId;
      }

      // There is no rosterCustom2Divider lookup, matching the missing field; adding one to the
      // layout needs a new field, parameter and lookup here.
      id = R.id.rosterCustom2;
      TextView rosterCustom2 = rootView.findViewById(id);
      if (rosterCustom2 == null) {
        break missingId;
      }

      id = R.id.rosterCustom2Label;
      TextView rosterCustom2Label = rootView.findViewById(id);
      if (rosterCustom2Label == null) {
        break missingId;
      }

      id = R.id.rosterCustom2Row;
      RelativeLayout rosterCustom2Row = rootView.findViewById(id);
      if (rosterCustom2Row == null) {
        break missingId;
      }

      id = R.id.rosterEmail;
      TextView rosterEmail = rootView.findViewById(id);
      if (rosterEmail == null) {
        break missingId;
      }

      id = R.id.rosterEmailDisclosure;
      ImageView rosterEmailDisclosure = rootView.findViewById(id);
      if (rosterEmailDisclosure == null) {
        break missingId;
      }

      id = R.id.rosterEmailDivider;
      View rosterEmailDivider = rootView.findViewById(id);
      if (rosterEmailDivider == null) {
        break missingId;
      }

      id = R.id.rosterEmailRow;
      RelativeLayout rosterEmailRow = rootView.findViewById(id);
      if (rosterEmailRow == null) {
        break missingId;
      }

      id = R.id.rosterHeader;
      TextView rosterHeader = rootView.findViewById(id);
      if (rosterHeader == null) {
        break missingId;
      }

      id = R.id.rosterHeaderContainer;
      RelativeLayout rosterHeaderContainer = rootView.findViewById(id);
      if (rosterHeaderContainer == null) {
        break missingId;
      }

      id = R.id.rosterHeaderDivider;
      View rosterHeaderDivider = rootView.findViewById(id);
      if (rosterHeaderDivider == null) {
        break missingId;
      }

      id = R.id.rosterName;
      TextView rosterName = rootView.findViewById(id);
      if (rosterName == null) {
        break missingId;
      }

      id = R.id.rosterPhone;
      TextView rosterPhone = rootView.findViewById(id);
      if (rosterPhone == null) {
        break missingId;
      }

      id = R.id.rosterPhoneDisclosure;
      ImageView rosterPhoneDisclosure = rootView.findViewById(id);
      if (rosterPhoneDisclosure == null) {
        break missingId;
      }

      id = R.id.rosterPhoneDivider;
      View rosterPhoneDivider = rootView.findViewById(id);
      if (rosterPhoneDivider == null) {
        break missingId;
      }

      id = R.id.rosterPhoneRow;
      RelativeLayout rosterPhoneRow = rootView.findViewById(id);
      if (rosterPhoneRow == null) {
        break missingId;
      }

      id = R.id.rosterSection;
      LinearLayout rosterSection = rootView.findViewById(id);
      if (rosterSection == null) {
        break missingId;
      }

      id = R.id.rosterTitle;
      TextView rosterTitle = rootView.findViewById(id);
      if (rosterTitle == null) {
        break missingId;
      }

      id = R.id.rosterWebsite;
      TextView rosterWebsite = rootView.findViewById(id);
      if (rosterWebsite == null) {
        break missingId;
      }

      id = R.id.rosterWebsiteDisclosure;
      ImageView rosterWebsiteDisclosure = rootView.findViewById(id);
      if (rosterWebsiteDisclosure == null) {
        break missingId;
      }

      id = R.id.rosterWebsiteDivider;
      View rosterWebsiteDivider = rootView.findViewById(id);
      if (rosterWebsiteDivider == null) {
        break missingId;
      }

      id = R.id.rosterWebsiteRow;
      RelativeLayout rosterWebsiteRow = rootView.findViewById(id);
      if (rosterWebsiteRow == null) {
        break missingId;
      }

      // The root is cast rather than found by id; a root of any other class throws
      // ClassCastException here, after all earlier lookups succeeded and before sendMessage is
      // checked.
      ScrollView scrollView = (ScrollView) rootView;

      // The last required lookup; reaching the return below means all the listed ids resolved.
      id = R.id.sendMessage;
      AppCompatButton sendMessage = rootView.findViewById(id);
      if (sendMessage == null) {
        break missingId;
      }

      // Arguments are positional and must follow the constructor's parameter order exactly; the
      // nested bindings are passed in place of the raw views they wrap, and the cast root is
      // passed twice, once as the private root and once as scrollView.
      return new FragmentSocialprofileBinding((ScrollView) rootView, binding_accessDenied,
          accessDeniedContainer, contactInfoContainer, contactInfoHeader,
          externalIdentitiesContainer, headerContainer, muted, outerContainer, binding_profileAvatar,
          profileBio, profileBioHeader, profileCompany, profileContainer, profileEmail,
          profileEmailDisclosure, profileEmailDivider, profileEmailRow, profileName, profilePhone,
          profilePhoneDisclosure, profilePhoneDivider, profilePhoneRow, profileTitle,
          profileWebsite, profileWebsiteDisclosure, profileWebsiteDivider, profileWebsiteRow,
          binding_rosterAvatar, rosterCompany, rosterCustom1, rosterCustom1Divider,
          rosterCustom1Label, rosterCustom1Row, rosterCustom2, rosterCustom2Label, rosterCustom2Row,
          rosterEmail, rosterEmailDisclosure, rosterEmailDivider, rosterEmailRow, rosterHeader,
          rosterHeaderContainer, rosterHeaderDivider, rosterName, rosterPhone,
          rosterPhoneDisclosure, rosterPhoneDivider, rosterPhoneRow, rosterSection, rosterTitle,
          rosterWebsite, rosterWebsiteDisclosure, rosterWebsiteDivider, rosterWebsiteRow, scrollView,
          sendMessage);
    }
    // Only reached by a break, so id still holds the first id in lookup order that was not found.
    // If every view up to rosterHeader exists but rosterHeader does not, the name is the full
    // resource name of that id, of the form package:id/rosterHeader.
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins the fixed prefix with that name; later ids are never checked, so fixing
    // one missing view in the layout can reveal the next on the following run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
