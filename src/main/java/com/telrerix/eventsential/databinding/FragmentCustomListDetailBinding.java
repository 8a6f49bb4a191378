/*
 * Connects the fragment_custom_list_detail layout to typed Java references, so callers can reach
 * each of its views without repeated lookups. The static inflate methods build the view tree from
 * the layout and hand its root to bind. bind resolves every id in a fixed order and stops at the
 * first one it cannot find. It then either throws with that resource's name or passes all found
 * views to the private constructor. The resulting object holds only final references and keeps no
 * other state.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.makeramen.roundedimageview.RoundedImageView;
import com.telrerix.eventsential.R;

/**
 * Custom Lists Detail page view binder
 */
public final class FragmentCustomListDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. bind fills it with the very object it was
   * given, so it is the same ScrollView as the public scrollView field.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView custom1;

  @NonNull
  public final View custom1Divider;

  @NonNull
  public final TextView custom1Label;

  @NonNull
  public final RelativeLayout custom1Row;

  @NonNull
  public final TextView custom2;

  @NonNull
  public final TextView custom2Label;

  @NonNull
  public final RelativeLayout custom2Row;

  @NonNull
  public final LinearLayout customItemsContainer;

  @NonNull
  public final TextView date1;

  @NonNull
  public final TextView date2;

  @NonNull
  public final TextView description;

  @NonNull
  public final LinearLayout descriptionContainer;

  @NonNull
  public final View descriptionDivider;

  @NonNull
  public final TextView email;

  @NonNull
  public final ImageView emailDisclosure;

  @NonNull
  public final View emailDivider;

  @NonNull
  public final RelativeLayout emailRow;

  @NonNull
  public final TextView exhibitorsHeader;

  @NonNull
  public final LinearLayout exhibitorsItemsContainer;

  @NonNull
  public final RelativeLayout headerContainer;

  @NonNull
  public final LinearLayout informationContainer;

  @NonNull
  public final TextView informationHeader;

  @NonNull
  public final LinearLayout innerContainer;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView phone;

  @NonNull
  public final ImageView phoneDisclosure;

  @NonNull
  public final View phoneDivider;

  @NonNull
  public final RelativeLayout phoneRow;

  /**
   * bind assigns the lookup result straight to RoundedImageView. A view with this id of any other
   * class therefore fails with a ClassCastException rather than with the missing-view error.
   */
  @NonNull
  public final RoundedImageView photoImage;

  @NonNull
  public final LinearLayout resourcesContainer;

  @NonNull
  public final TextView resourcesHeader;

  @NonNull
  public final LinearLayout resourcesNoItemsContainer;

  @NonNull
  public final AppCompatButton resourcesNoItemsDetailsButton;

  @NonNull
  public final TextView resourcesNoItemsDetailsText;

  @NonNull
  public final TextView resourcesNoItemsMainText;

  /**
   * Not found by id: bind casts the root itself to ScrollView and passes that object both here and
   * as rootView, so the two fields always refer to the same view.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView sessionsHeader;

  @NonNull
  public final LinearLayout sessionsItemsContainer;

  @NonNull
  public final TextView speakersHeader;

  @NonNull
  public final LinearLayout speakersItemsContainer;

  @NonNull
  public final ImageView toggle;

  @NonNull
  public final RelativeLayout topContainer;

  @NonNull
  public final TextView website;

  @NonNull
  public final ImageView websiteDisclosure;

  @NonNull
  public final View websiteDivider;

  @NonNull
  public final RelativeLayout websiteRow;

  /**
   * Private, so an instance can only be obtained through bind, directly or via inflate, which
   * checks every argument for null first. The parameter order must match the single call in bind
   * exactly, because many arguments share a type and a swap would still compile.
   */
  private FragmentCustomListDetailBinding(@NonNull ScrollView rootView, @NonNull TextView custom1,
      @NonNull View custom1Divider, @NonNull TextView custom1Label,
      @NonNull RelativeLayout custom1Row, @NonNull TextView custom2,
      @NonNull TextView custom2Label, @NonNull RelativeLayout custom2Row,
      @NonNull LinearLayout customItemsContainer, @NonNull TextView date1, @NonNull TextView date2,
      @NonNull TextView description, @NonNull LinearLayout descriptionContainer,
      @NonNull View descriptionDivider, @NonNull TextView email, @NonNull ImageView emailDisclosure,
      @NonNull View emailDivider, @NonNull RelativeLayout emailRow,
      @NonNull TextView exhibitorsHeader, @NonNull LinearLayout exhibitorsItemsContainer,
      @NonNull RelativeLayout headerContainer, @NonNull LinearLayout informationContainer,
      @NonNull TextView informationHeader, @NonNull LinearLayout innerContainer,
      @NonNull ImageView logoImage, @NonNull TextView name, @NonNull TextView phone,
      @NonNull ImageView phoneDisclosure, @NonNull View phoneDivider,
      @NonNull RelativeLayout phoneRow, @NonNull RoundedImageView photoImage,
      @NonNull LinearLayout resourcesContainer, @NonNull TextView resourcesHeader,
      @NonNull LinearLayout resourcesNoItemsContainer,
      @NonNull AppCompatButton resourcesNoItemsDetailsButton,
      @NonNull TextView resourcesNoItemsDetailsText, @NonNull TextView resourcesNoItemsMainText,
      @NonNull ScrollView scrollView, @NonNull TextView sessionsHeader,
      @NonNull LinearLayout sessionsItemsContainer, @NonNull TextView speakersHeader,
      @NonNull LinearLayout speakersItemsContainer, @NonNull ImageView toggle,
      @NonNull RelativeLayout topContainer, @NonNull TextView website,
      @NonNull ImageView websiteDisclosure, @NonNull View websiteDivider,
      @NonNull RelativeLayout websiteRow) {
    this.rootView = rootView;
    this.custom1 = custom1;
    this.custom1Divider = custom1Divider;
    this.custom1Label = custom1Label;
    this.custom1Row = custom1Row;
    this.custom2 = custom2;
    this.custom2Label = custom2Label;
    this.custom2Row = custom2Row;
    this.customItemsContainer = customItemsContainer;
    this.date1 = date1;
    this.date2 = date2;
    this.description = description;
    this.descriptionContainer = descriptionContainer;
    this.descriptionDivider = descriptionDivider;
    this.email = email;
    this.emailDisclosure = emailDisclosure;
    this.emailDivider = emailDivider;
    this.emailRow = emailRow;
    this.exhibitorsHeader = exhibitorsHeader;
    this.exhibitorsItemsContainer = exhibitorsItemsContainer;
    this.headerContainer = headerContainer;
    this.informationContainer = informationContainer;
    this.informationHeader = informationHeader;
    this.innerContainer = innerContainer;
    this.logoImage = logoImage;
    this.name = name;
    this.phone = phone;
    this.phoneDisclosure = phoneDisclosure;
    this.phoneDivider = phoneDivider;
    this.phoneRow = phoneRow;
    this.photoImage = photoImage;
    this.resourcesContainer = resourcesContainer;
    this.resourcesHeader = resourcesHeader;
    this.resourcesNoItemsContainer = resourcesNoItemsContainer;
    this.resourcesNoItemsDetailsButton = resourcesNoItemsDetailsButton;
    this.resourcesNoItemsDetailsText = resourcesNoItemsDetailsText;
    this.resourcesNoItemsMainText = resourcesNoItemsMainText;
    this.scrollView = scrollView;
    this.sessionsHeader = sessionsHeader;
    this.sessionsItemsContainer = sessionsItemsContainer;
    this.speakersHeader = speakersHeader;
    this.speakersItemsContainer = speakersItemsContainer;
    this.toggle = toggle;
    this.topContainer = topContainer;
    this.website = website;
    this.websiteDisclosure = websiteDisclosure;
    this.websiteDivider = websiteDivider;
    this.websiteRow = websiteRow;
  }

  /**
   * Satisfies ViewBinding by returning the object bind received, already cast to ScrollView, so
   * callers get the concrete type without casting.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attachment. The returned root therefore has no parent, and the
   * inflater creates no layout parameters for it from a container.
   */
  @NonNull
  public static FragmentCustomListDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and binds it in one call. When attachToParent is true, parent must be
   * non-null because the root is added to it with addView. When it is false, the parent is used by
   * the inflater only to create layout parameters for the root.
   */
  @NonNull
  public static FragmentCustomListDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachment. With true, the inflater would return the parent instead
    // of the new root, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.fragment_custom_list_detail, parent, false);
    if (attachToParent) {
      // Attaching here, after inflation, keeps root pointing at the layout's own ScrollView while
      // still leaving it attached when the caller asked for that.
      parent.addView(root);
    }
    // Binding happens after any addView call, so a missing view is reported only after the tree
    // has already been added to parent.
    return bind(root);
  }

  /**
   * Resolves each required id beneath rootView and builds the binding from the results. Lookups
   * run in alphabetical order of field name, and any null result skips the rest and falls through
   * to the exception below. Being public, it can also be used on a tree inflated elsewhere, as
   * long as its root is a ScrollView containing every id listed.
   */
  @NonNull
  public static FragmentCustomListDetailBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up and is not changed when a lookup fails, so after the
    // block it names exactly the first missing view.
    int id;
    // A labelled block used as a forward jump: each break skips all later lookups and the return,
    // landing on the error path after the block. The block never completes normally, so control
    // only reaches the code after it through a break.
    missingId: {
      id = R.id.custom1;
      // findViewById searches rootView and its descendants and returns the match already cast to
      // the declared variable type. A view of the wrong type therefore throws ClassCastException
      // here instead of reaching the null check.
      TextView custom1 = rootView.findViewById(id);
      if (custom1 == null) {
        break missingId;
      }

      id = R.id.custom1Divider;
      View custom1Divider = rootView.findViewById(id);
      if (custom1Divider == null) {
        break missingId;
      }

      id = R.id.custom1Label;
      TextView custom1Label = rootView.findViewById(id);
      if (custom1Label == null) {
        break missingId;
      }

      id = R.id.custom1Row;
      RelativeLayout custom1Row = rootView.findViewById(id);
      if (custom1Row == null) {
        break missingId;
      }

      id = R.id.custom2;
      TextView custom2 = rootView.findViewById(id);
      if (custom2 == null) {
        break missingId;
      }

      id = R.id.custom2Label;
      TextView custom2Label = rootView.findViewById(id);
      if (custom2Label == null) {
        break missingId;
      }

      id = R.id.custom2Row;
      RelativeLayout custom2Row = rootView.findViewById(id);
      if (custom2Row == null) {
        break missingId;
      }

      id = R.id.customItemsContainer;
      LinearLayout customItemsContainer = rootView.findViewById(id);
      if (customItemsContainer == null) {
        break missingId;
      }

      id = R.id.date1;
      TextView date1 = rootView.findViewById(id);
      if (date1 == null) {
        break missingId;
      }

      id = R.id.date2;
      TextView date2 = rootView.findViewById(id);
      if (date2 == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.descriptionContainer;
      LinearLayout descriptionContainer = rootView.findViewById(id);
      if (descriptionContainer == null) {
        break missingId;
      }

      id = R.id.descriptionDivider;
      View descriptionDivider = rootView.findViewById(id);
      if (descriptionDivider == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.emailDisclosure;
      ImageView emailDisclosure = rootView.findViewById(id);
      if (emailDisclosure == null) {
        break missingId;
      }

      id = R.id.emailDivider;
      View emailDivider = rootView.findViewById(id);
      if (emailDivider == null) {
        break missingId;
      }

      id = R.id.emailRow;
      RelativeLayout emailRow = rootView.findViewById(id);
      if (emailRow == null) {
        // For example, if the layout lacked emailRow, the sixteen lookups from custom1 through
        // emailDivider would succeed, id would hold R.id.emailRow, and this break would lead to a
        // message naming that entry.
        break missingId;
      }

      id = R.id.exhibitorsHeader;
      TextView exhibitorsHeader = rootView.findViewById(id);
      if (exhibitorsHeader == null) {
        break missingId;
      }

      id = R.id.exhibitorsItemsContainer;
      LinearLayout exhibitorsItemsContainer = rootView.findViewById(id);
      if (exhibitorsItemsContainer == null) {
        break missingId;
      }

      id = R.id.headerContainer;
      RelativeLayout headerContainer = rootView.findViewById(id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.informationContainer;
      LinearLayout informationContainer = rootView.findViewById(id);
      if (informationContainer == null) {
        break missingId;
      }

      id = R.id.informationHeader;
      TextView informationHeader = rootView.findViewById(id);
      if (informationHeader == null) {
        break missingId;
      }

      id = R.id.innerContainer;
      LinearLayout innerContainer = rootView.findViewById(id);
      if (innerContainer == null) {
        break missingId;
      }

      id = R.id.logoImage;
      ImageView logoImage = rootView.findViewById(id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.phone;
      TextView phone = rootView.findViewById(id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.phoneDisclosure;
      ImageView phoneDisclosure = rootView.findViewById(id);
      if (phoneDisclosure == null) {
        break missingId;
      }

      id = R.id.phoneDivider;
      View phoneDivider = rootView.findViewById(id);
      if (phoneDivider == null) {
        break missingId;
      }

      id = R.id.phoneRow;
      RelativeLayout phoneRow = rootView.findViewById(id);
      if (phoneRow == null) {
        break missingId;
      }

      id = R.id.photoImage;
      RoundedImageView photoImage = rootView.findViewById(id);
      if (photoImage == null) {
        break missingId;
      }

      id = R.id.resourcesContainer;
      LinearLayout resourcesContainer = rootView.findViewById(id);
      if (resourcesContainer == null) {
        break missingId;
      }

      id = R.id.resourcesHeader;
      TextView resourcesHeader = rootView.findViewById(id);
      if (resourcesHeader == null) {
        break missingId;
      }

      id = R.id.resourcesNoItemsContainer;
      LinearLayout resourcesNoItemsContainer = rootView.findViewById(id);
      if (resourcesNoItemsContainer == null) {
        break missingId;
      }

      id = R.id.resourcesNoItemsDetailsButton;
      AppCompatButton resourcesNoItemsDetailsButton = rootView.findViewById(id);
      if (resourcesNoItemsDetailsButton == null) {
        break missingId;
      }

      id = R.id.resourcesNoItemsDetailsText;
      TextView resourcesNoItemsDetailsText = rootView.findViewById(id);
      if (resourcesNoItemsDetailsText == null) {
        break missingId;
      }

      id = R.id.resourcesNoItemsMainText;
      TextView resourcesNoItemsMainText = rootView.findViewById(id);
      if (resourcesNoItemsMainText == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because it is the scroll container itself. A root
      // of another type throws ClassCastException here, after the lookups above have already
      // passed.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.sessionsHeader;
      TextView sessionsHeader = rootView.findViewById(id);
      if (sessionsHeader == null) {
        break missingId;
      }

      id = R.id.sessionsItemsContainer;
      LinearLayout sessionsItemsContainer = rootView.findViewById(id);
      if (sessionsItemsContainer == null) {
        break missingId;
      }

      id = R.id.speakersHeader;
      TextView speakersHeader = rootView.findViewById(id);
      if (speakersHeader == null) {
        break missingId;
      }

      id = R.id.speakersItemsContainer;
      LinearLayout speakersItemsContainer = rootView.findViewById(id);
      if (speakersItemsContainer == null) {
        break missingId;
      }

      id = R.id.toggle;
      ImageView toggle = rootView.findViewById(id);
      if (toggle == null) {
        break missingId;
      }

      id = R.id.topContainer;
      RelativeLayout topContainer = rootView.findViewById(id);
      if (topContainer == null) {
        break missingId;
      }

      id = R.id.website;
      TextView website = rootView.findViewById(id);
      if (website == null) {
        break missingId;
      }

      id = R.id.websiteDisclosure;
      ImageView websiteDisclosure = rootView.findViewById(id);
      if (websiteDisclosure == null) {
        break missingId;
      }

      id = R.id.websiteDivider;
      View websiteDivider = rootView.findViewById(id);
      if (websiteDivider == null) {
        break missingId;
      }

      id = R.id.websiteRow;
      RelativeLayout websiteRow = rootView.findViewById(id);
      if (websiteRow == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The root is cast again for the rootView
      // argument, giving the same object that was passed as scrollView.
      return new FragmentCustomListDetailBinding((ScrollView) rootView, custom1, custom1Divider,
          custom1Label, custom1Row, custom2, custom2Label, custom2Row, customItemsContainer, date1, date2, description,
          descriptionContainer, descriptionDivider, email, emailDisclosure, emailDivider, emailRow,
          exhibitorsHeader, exhibitorsItemsContainer, headerContainer, informationContainer, informationHeader,
          innerContainer, logoImage, name, phone, phoneDisclosure, phoneDivider, phoneRow, photoImage,
          resourcesContainer, resourcesHeader, resourcesNoItemsContainer, resourcesNoItemsDetailsButton,
          resourcesNoItemsDetailsText, resourcesNoItemsMainText, scrollView, sessionsHeader,
          sessionsItemsContainer, speakersHeader, speakersItemsContainer, toggle, topContainer, website,
          websiteDisclosure, websiteDivider, websiteRow);
    }
    // Converts the numeric id left from the failed lookup into its full resource name, of the form
    // package:type/entry. The message then ends in something like id/emailRow rather than a bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so neither bind nor inflate declares it; it propagates to whoever
    // called inflate or bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
