/*
 * Holds typed references to the views of the fragment_speakerdetail layout so callers reach them
 * without repeated lookups. Either inflate overload builds the view tree from that layout and
 * passes its root to bind. bind looks up each required child by id in a fixed order, wraps the
 * avatar child in its own AvatarBinding, and hands everything to the private constructor. The root
 * must be a ScrollView, and it is stored twice: as rootView for getRoot and as the public
 * scrollView field. If any lookup returns null, bind stops at that id and throws a
 * NullPointerException naming it, so a binding object exists only when every view was found.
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

import com.telrerix.eventsential.R;

public final class FragmentSpeakerdetailBinding implements ViewBinding {
  /**
   * Root of the layout returned by getRoot; bind casts the view it receives to ScrollView, so this
   * is the same object as the public scrollView field.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * A nested binding built by AvatarBinding.bind over the child found under R.id.avatar rather
   * than a raw view, so that child's own views are reached through it.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final TextView bio;

  @NonNull
  public final TextView bioHeader;

  @NonNull
  public final TextView company;

  /**
   * Like every public field here it is final and set once in the constructor, so if the view under
   * this id is later replaced in the tree, this reference keeps pointing at the old view.
   */
  @NonNull
  public final LinearLayout contactInfoContainer;

  @NonNull
  public final TextView contactInfoHeader;

  @NonNull
  public final TextView custom1;

  /**
   * bind finds this with a View-typed lookup, so any view class is accepted under this id; the
   * other divider fields work the same way.
   */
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
  public final TextView email;

  /**
   * bind assigns the lookup to an ImageView, so a view of another class under this id fails with
   * ClassCastException in bind, not with the missing-view exception.
   */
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
  public final LinearLayout innerContainer;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView phone;

  @NonNull
  public final ImageView phoneDisclosure;

  @NonNull
  public final View phoneDivider;

  @NonNull
  public final TextView phoneLabel;

  @NonNull
  public final RelativeLayout phoneRow;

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
   * Filled by casting the root in bind rather than by an id lookup, so it never triggers the
   * missing-view check and always equals rootView.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView sessionsHeader;

  @NonNull
  public final LinearLayout sessionsItemsContainer;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView twitter;

  @NonNull
  public final ImageView twitterDisclosure;

  @NonNull
  public final View twitterDivider;

  @NonNull
  public final RelativeLayout twitterRow;

  @NonNull
  public final TextView website;

  @NonNull
  public final ImageView websiteDisclosure;

  @NonNull
  public final View websiteDivider;

  @NonNull
  public final RelativeLayout websiteRow;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null; the constructor only stores references and checks nothing itself.
   */
  private FragmentSpeakerdetailBinding(@NonNull ScrollView rootView, @NonNull AvatarBinding avatar,
      @NonNull TextView bio, @NonNull TextView bioHeader, @NonNull TextView company,
      @NonNull LinearLayout contactInfoContainer, @NonNull TextView contactInfoHeader,
      @NonNull TextView custom1, @NonNull View custom1Divider, @NonNull TextView custom1Label,
      @NonNull RelativeLayout custom1Row, @NonNull TextView custom2,
      @NonNull TextView custom2Label, @NonNull RelativeLayout custom2Row,
      @NonNull LinearLayout customItemsContainer, @NonNull TextView email,
      @NonNull ImageView emailDisclosure, @NonNull View emailDivider,
      @NonNull RelativeLayout emailRow, @NonNull TextView exhibitorsHeader,
      @NonNull LinearLayout exhibitorsItemsContainer, @NonNull RelativeLayout headerContainer,
      @NonNull LinearLayout innerContainer, @NonNull TextView name, @NonNull TextView phone,
      @NonNull ImageView phoneDisclosure, @NonNull View phoneDivider, @NonNull TextView phoneLabel,
      @NonNull RelativeLayout phoneRow, @NonNull LinearLayout resourcesContainer,
      @NonNull TextView resourcesHeader, @NonNull LinearLayout resourcesNoItemsContainer,
      @NonNull AppCompatButton resourcesNoItemsDetailsButton,
      @NonNull TextView resourcesNoItemsDetailsText, @NonNull TextView resourcesNoItemsMainText,
      @NonNull ScrollView scrollView, @NonNull TextView sessionsHeader,
      @NonNull LinearLayout sessionsItemsContainer, @NonNull TextView title,
      @NonNull TextView twitter, @NonNull ImageView twitterDisclosure, @NonNull View twitterDivider,
      @NonNull RelativeLayout twitterRow, @NonNull TextView website,
      @NonNull ImageView websiteDisclosure, @NonNull View websiteDivider,
      @NonNull RelativeLayout websiteRow) {
    // Plain assignments only: the non-null guarantee comes from bind's checks, since the @NonNull
    // annotations are not enforced at runtime.
    this.rootView = rootView;
    this.avatar = avatar;
    this.bio = bio;
    this.bioHeader = bioHeader;
    this.company = company;
    this.contactInfoContainer = contactInfoContainer;
    this.contactInfoHeader = contactInfoHeader;
    this.custom1 = custom1;
    this.custom1Divider = custom1Divider;
    this.custom1Label = custom1Label;
    this.custom1Row = custom1Row;
    this.custom2 = custom2;
    this.custom2Label = custom2Label;
    this.custom2Row = custom2Row;
    this.customItemsContainer = customItemsContainer;
    this.email = email;
    this.emailDisclosure = emailDisclosure;
    this.emailDivider = emailDivider;
    this.emailRow = emailRow;
    this.exhibitorsHeader = exhibitorsHeader;
    this.exhibitorsItemsContainer = exhibitorsItemsContainer;
    this.headerContainer = headerContainer;
    this.innerContainer = innerContainer;
    this.name = name;
    this.phone = phone;
    this.phoneDisclosure = phoneDisclosure;
    this.phoneDivider = phoneDivider;
    this.phoneLabel = phoneLabel;
    this.phoneRow = phoneRow;
    this.resourcesContainer = resourcesContainer;
    this.resourcesHeader = resourcesHeader;
    this.resourcesNoItemsContainer = resourcesNoItemsContainer;
    this.resourcesNoItemsDetailsButton = resourcesNoItemsDetailsButton;
    this.resourcesNoItemsDetailsText = resourcesNoItemsDetailsText;
    this.resourcesNoItemsMainText = resourcesNoItemsMainText;
    this.scrollView = scrollView;
    this.sessionsHeader = sessionsHeader;
    this.sessionsItemsContainer = sessionsItemsContainer;
    this.title = title;
    this.twitter = twitter;
    this.twitterDisclosure = twitterDisclosure;
    this.twitterDivider = twitterDivider;
    this.twitterRow = twitterRow;
    this.website = website;
    this.websiteDisclosure = websiteDisclosure;
    this.websiteDivider = websiteDivider;
    this.websiteRow = websiteRow;
  }

  /**
   * Narrows the View return type declared by ViewBinding to ScrollView; each call returns the same
   * stored instance.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout params from a
   * container; the caller must add getRoot() to a container itself.
   */
  @NonNull
  public static FragmentSpeakerdetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the root is added with
   * parent.addView and a null parent throws a NullPointerException there.
   */
  @NonNull
  public static FragmentSpeakerdetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here, even when attaching, makes inflate return the layout's own root instead
    // of the parent, which bind needs; a non-null parent still supplies layout params for that
    // root.
    View root = inflater.inflate(R.layout.fragment_speakerdetail, parent, false);
    // Attaching happens after inflation and before bind, so if bind then throws for a missing
    // view, the root has already been added to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on an already inflated tree, so it can wrap a root obtained elsewhere; rootView must be
   * this layout's ScrollView root, because it is cast without a check and any other type throws
   * ClassCastException.
   */
  @NonNull
  public static FragmentSpeakerdetailBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress; after a break it still names the view that was not
    // found, and the code after the block uses it for the message.
    int id;
    // Labeled block: each failed lookup breaks out to the throw below, and reaching the return
    // inside means every view was found.
    missingId: {
      id = R.id.avatar;
      // Looked up as a plain View because it is passed to AvatarBinding.bind instead of being
      // stored directly.
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      // Wrapping happens as soon as the avatar is found, and the remaining lookups continue only
      // after this call returns.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.bio;
      TextView bio = rootView.findViewById(id);
      if (bio == null) {
        break missingId;
      }

      // Lookups run in a fixed order: if avatar, bio and company's predecessors are found but
      // bioHeader is absent, id still holds R.id.bioHeader at the break, and the exception names
      // that resource while later ids are never looked up.
      id = R.id.bioHeader;
      TextView bioHeader = rootView.findViewById(id);
      if (bioHeader == null) {
        break missingId;
      }

      id = R.id.company;
      TextView company = rootView.findViewById(id);
      if (company == null) {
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

      id = R.id.custom1;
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

      id = R.id.innerContainer;
      LinearLayout innerContainer = rootView.findViewById(id);
      if (innerContainer == null) {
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

      id = R.id.phoneLabel;
      TextView phoneLabel = rootView.findViewById(id);
      if (phoneLabel == null) {
        break missingId;
      }

      id = R.id.phoneRow;
      RelativeLayout phoneRow = rootView.findViewById(id);
      if (phoneRow == null) {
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

      // The lookup is assigned to AppCompatButton, so the view under this id must be that class or
      // a subclass, otherwise bind fails with ClassCastException.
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

      // The root itself is reused instead of being looked up by id, so this step cannot reach the
      // missing-id branch; a root that is not a ScrollView throws ClassCastException here.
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

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.twitter;
      TextView twitter = rootView.findViewById(id);
      if (twitter == null) {
        break missingId;
      }

      id = R.id.twitterDisclosure;
      ImageView twitterDisclosure = rootView.findViewById(id);
      if (twitterDisclosure == null) {
        break missingId;
      }

      id = R.id.twitterDivider;
      View twitterDivider = rootView.findViewById(id);
      if (twitterDivider == null) {
        break missingId;
      }

      id = R.id.twitterRow;
      RelativeLayout twitterRow = rootView.findViewById(id);
      if (twitterRow == null) {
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

      // Reached only after every lookup succeeded; the argument order must match the constructor's
      // parameter list exactly, since many neighbors share a type and a swap would still compile.
      return new FragmentSpeakerdetailBinding((ScrollView) rootView, binding_avatar, bio, bioHeader,
          company, contactInfoContainer, contactInfoHeader, custom1, custom1Divider, custom1Label,
          custom1Row, custom2, custom2Label, custom2Row, customItemsContainer, email, emailDisclosure,
          emailDivider, emailRow, exhibitorsHeader, exhibitorsItemsContainer, headerContainer,
          innerContainer, name, phone, phoneDisclosure, phoneDivider, phoneLabel, phoneRow,
          resourcesContainer, resourcesHeader, resourcesNoItemsContainer,
          resourcesNoItemsDetailsButton, resourcesNoItemsDetailsText, resourcesNoItemsMainText,
          scrollView, sessionsHeader, sessionsItemsContainer, title, twitter, twitterDisclosure,
          twitterDivider, twitterRow, website, websiteDisclosure, websiteDivider, websiteRow);
    }
    // Turns the numeric id into its full resource name (package, type and entry) so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id is reported, and throwing here keeps a partly built binding from
    // ever reaching callers.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
