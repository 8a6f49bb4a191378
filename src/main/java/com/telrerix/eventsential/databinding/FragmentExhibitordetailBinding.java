/*
 * Wraps the views of the exhibitor detail layout so callers get typed, non-null references instead
 * of calling findViewById themselves. Callers either inflate the layout through one of the two
 * inflate methods, which both end in bind, or pass an already inflated root straight to bind. bind
 * looks up every required id under the root in a fixed order and casts each result to its field's
 * type. It builds the instance only when all of them are present, and otherwise throws a
 * NullPointerException naming the first id it failed to find. After that the instance holds final
 * references, and getRoot hands back the ScrollView at the top of the layout.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

/**
 * Holds one final reference per bound view, plus the root, and none of them change after
 * construction, so each field keeps pointing at the same view object for the life of the instance.
 * The constructor is private, so bind is the only way to get an instance. That is what lets every
 * public field be relied on as non-null.
 */
public final class FragmentExhibitordetailBinding implements ViewBinding {

  // Root view of the layout (inflated layout's root element)
  @NonNull
  private final ScrollView rootView;

  /**
   * The address group has four members: the text, a disclosure image, a divider and the enclosing
   * RelativeLayout row. bind rejects the layout if any one of them is absent. findViewById finds a
   * view whatever its visibility, so a row that is hidden still has to exist. The same four-part
   * shape repeats for contact, email, scheduleAppointment and website.
   */
  public final TextView address;
  public final ImageView addressDisclosure;
  /**
   * Declared as plain View, so bind stores whatever element carries this id without a cast. Any
   * widget type is accepted here, unlike the typed fields, where a mismatched widget makes the
   * cast in bind throw a ClassCastException.
   */
  public final View addressDivider;
  public final RelativeLayout addressRow;

  /**
   * Also typed as plain View, so no cast can fail for it. bind only requires that some view under
   * the root carries the bodySpacer id.
   */
  public final View bodySpacer;

  /**
   * A lone TextView with no row, disclosure or divider of its own in this binding. bind checks it
   * right after bodySpacer, so if both are missing the error names bodySpacer, not booth.
   */
  public final TextView booth;
  /**
   * Same text, disclosure, divider and row shape as address. Between contactDivider and
   * contactRow, bind also checks contactInfoContainer and contactInfoHeader, because the checks
   * follow the alphabetical order of the field names.
   */
  public final TextView contact;
  public final ImageView contactDisclosure;
  public final View contactDivider;
  /**
   * Cast to LinearLayout in bind. If the layout gives this id to a different container type, bind
   * fails with a ClassCastException instead of the missing-view NullPointerException.
   */
  public final LinearLayout contactInfoContainer;
  /**
   * Pairs with contactInfoContainer, the same way informationHeader, resourcesHeader,
   * sessionsHeader, socialMediaHeader and speakersHeader each pair with a LinearLayout. In every
   * pair the header is a TextView and the container a LinearLayout, and both halves are required.
   */
  public final TextView contactInfoHeader;
  public final RelativeLayout contactRow;

  /**
   * custom1 has a value text, a divider, a label and a row, but no disclosure image. custom2 below
   * has no divider field at all, so code that shows or hides dividers row by row has no handle for
   * one under custom2.
   */
  public final TextView custom1;
  public final View custom1Divider;
  public final TextView custom1Label;
  public final RelativeLayout custom1Row;

  /**
   * Three required views, checked in the order custom2, custom2Label, custom2Row. For example, if
   * custom2Label and custom2Row are both missing, the thrown message names custom2Label.
   */
  public final TextView custom2;
  public final TextView custom2Label;
  public final RelativeLayout custom2Row;

  /**
   * Checked after every custom1 and custom2 member, because the name customItemsContainer sorts
   * after custom2Row: the character 2 comes before I.
   */
  public final LinearLayout customItemsContainer;

  /**
   * A single TextView with no companion views. bind checks it directly after customItemsContainer
   * and before the email group.
   */
  public final TextView description;
  /**
   * Four-part group like address. A wrong widget type on any one of these ids fails its cast, and
   * a missing one stops bind at that point in the order.
   */
  public final TextView email;
  public final ImageView emailDisclosure;
  public final View emailDivider;
  public final RelativeLayout emailRow;

  /**
   * facebook has text, disclosure and row, but no divider. linkedin, twitter and youtube share
   * this three-part shape, so there is no divider field to show or hide for any of these four.
   */
  public final TextView facebook;
  public final ImageView facebookDisclosure;
  public final RelativeLayout facebookRow;

  /**
   * fax has all five parts: text, disclosure, divider, label and row. phone is the only other
   * group with all five; custom1 has a label and a divider but no disclosure.
   */
  public final TextView fax;
  public final ImageView faxDisclosure;
  public final View faxDivider;
  public final TextView faxLabel;
  public final RelativeLayout faxRow;

  /**
   * A TextView checked right after faxRow, because the prefix fe sorts after fa.
   */
  public final TextView featured;
  /**
   * The only header-style container cast to RelativeLayout rather than LinearLayout. A different
   * ViewGroup type with this id fails the cast in bind.
   */
  public final RelativeLayout headerContainer;

  /**
   * informationContainer and informationHeader are checked before innerContainer, because inf
   * sorts before inn.
   */
  public final LinearLayout informationContainer;
  public final TextView informationHeader;

  /**
   * A LinearLayout that bind requires like every other container here. Its position in the view
   * tree does not matter, only that its id exists somewhere beneath the root.
   */
  public final LinearLayout innerContainer;

  /**
   * Three-part link row like facebook. bind checks linkedin, linkedinDisclosure and linkedinRow
   * before logo.
   */
  public final TextView linkedin;
  public final ImageView linkedinDisclosure;
  public final RelativeLayout linkedinRow;

  /**
   * Cast to ImageView, so any ImageView subclass in the layout, an ImageButton for instance,
   * passes the cast as well.
   */
  public final ImageView logo;

  /**
   * The only EditText field, so this is the one view here that callers can treat as editable
   * input. EditText extends TextView, but the cast needs EditText or a subclass, so a plain
   * TextView with this id fails bind with a ClassCastException.
   */
  public final EditText notes;
  public final ImageView notesDisclosure;
  /**
   * The notes group has the EditText, a disclosure image and this link text, but no row container
   * and no divider field.
   */
  public final TextView notesLink;

  /**
   * Five-part group like fax. Its members are checked between notesLink and resourcesContainer.
   */
  public final TextView phone;
  public final ImageView phoneDisclosure;
  public final View phoneDivider;
  public final TextView phoneLabel;
  public final RelativeLayout phoneRow;

  /**
   * The resources section binds six views: container, header, a no-items container, its button,
   * and two no-items texts. bind requires all six whatever content the screen later shows, because
   * it does no check beyond presence and type.
   */
  public final LinearLayout resourcesContainer;
  public final TextView resourcesHeader;
  public final LinearLayout resourcesNoItemsContainer;
  /**
   * The only AppCompatButton field. The cast in bind needs AppCompatButton or a subclass, so a
   * view with this id that is not one makes bind throw a ClassCastException.
   */
  public final AppCompatButton resourcesNoItemsDetailsButton;
  public final TextView resourcesNoItemsDetailsText;
  public final TextView resourcesNoItemsMainText;

  /**
   * Four-part group like address. Its row is the last lookup before the root is cast to
   * ScrollView.
   */
  public final TextView scheduleAppointment;
  public final ImageView scheduleAppointmentDisclosure;
  public final View scheduleAppointmentDivider;
  public final RelativeLayout scheduleAppointmentRow;

  // The same view as the root
  public final ScrollView scrollView;

  /**
   * Header and item container for sessions. Both are required and checked right after the root
   * cast in bind.
   */
  public final TextView sessionsHeader;
  public final LinearLayout sessionsItemsContainer;

  /**
   * Container and header are checked in that order, because Container sorts before Header.
   */
  public final LinearLayout socialMediaContainer;
  public final TextView socialMediaHeader;

  /**
   * speakersHeader is checked before speakersItemsContainer, and both come after the socialMedia
   * pair.
   */
  public final TextView speakersHeader;
  public final LinearLayout speakersItemsContainer;

  /**
   * A TextView that bind checks directly after speakersItemsContainer.
   */
  public final TextView tags;
  /**
   * Bound by the id title, which must exist under the root like any other; bind checks it after
   * tags and before toggle.
   */
  public final TextView title;
  /**
   * An ImageView, cast like logo, so subclasses of ImageView also pass.
   */
  public final ImageView toggle;

  /**
   * Three-part link row with no divider, checked just after toggle.
   */
  public final TextView twitter;
  public final ImageView twitterDisclosure;
  public final RelativeLayout twitterRow;

  /**
   * Four-part group with a divider, unlike the other link-style rows twitter, facebook, linkedin
   * and youtube.
   */
  public final TextView website;
  public final ImageView websiteDisclosure;
  public final View websiteDivider;
  public final RelativeLayout websiteRow;

  /**
   * youtube's three views are the last ones bind checks. When its check on youtubeRow passes,
   * every other id has already been found.
   */
  public final TextView youtube;
  public final ImageView youtubeDisclosure;
  public final RelativeLayout youtubeRow;

  /**
   * Takes every view as a positional argument, and many of them share a type. Swapping two
   * TextView arguments here or in the call inside bind still compiles, but binds the wrong view to
   * a field, so the order of the parameters and the order of the arguments in bind must stay in
   * step.
   */
  private FragmentExhibitordetailBinding(
      @NonNull ScrollView rootView,
      @NonNull TextView address,
      @NonNull ImageView addressDisclosure,
      @NonNull View addressDivider,
      @NonNull RelativeLayout addressRow,
      @NonNull View bodySpacer,
      @NonNull TextView booth,
      @NonNull TextView contact,
      @NonNull ImageView contactDisclosure,
      @NonNull View contactDivider,
      @NonNull LinearLayout contactInfoContainer,
      @NonNull TextView contactInfoHeader,
      @NonNull RelativeLayout contactRow,
      @NonNull TextView custom1,
      @NonNull View custom1Divider,
      @NonNull TextView custom1Label,
      @NonNull RelativeLayout custom1Row,
      @NonNull TextView custom2,
      @NonNull TextView custom2Label,
      @NonNull RelativeLayout custom2Row,
      @NonNull LinearLayout customItemsContainer,
      @NonNull TextView description,
      @NonNull TextView email,
      @NonNull ImageView emailDisclosure,
      @NonNull View emailDivider,
      @NonNull RelativeLayout emailRow,
      @NonNull TextView facebook,
      @NonNull ImageView facebookDisclosure,
      @NonNull RelativeLayout facebookRow,
      @NonNull TextView fax,
      @NonNull ImageView faxDisclosure,
      @NonNull View faxDivider,
      @NonNull TextView faxLabel,
      @NonNull RelativeLayout faxRow,
      @NonNull TextView featured,
      @NonNull RelativeLayout headerContainer,
      @NonNull LinearLayout informationContainer,
      @NonNull TextView informationHeader,
      @NonNull LinearLayout innerContainer,
      @NonNull TextView linkedin,
      @NonNull ImageView linkedinDisclosure,
      @NonNull RelativeLayout linkedinRow,
      @NonNull ImageView logo,
      @NonNull EditText notes,
      @NonNull ImageView notesDisclosure,
      @NonNull TextView notesLink,
      @NonNull TextView phone,
      @NonNull ImageView phoneDisclosure,
      @NonNull View phoneDivider,
      @NonNull TextView phoneLabel,
      @NonNull RelativeLayout phoneRow,
      @NonNull LinearLayout resourcesContainer,
      @NonNull TextView resourcesHeader,
      @NonNull LinearLayout resourcesNoItemsContainer,
      @NonNull AppCompatButton resourcesNoItemsDetailsButton,
      @NonNull TextView resourcesNoItemsDetailsText,
      @NonNull TextView resourcesNoItemsMainText,
      @NonNull TextView scheduleAppointment,
      @NonNull ImageView scheduleAppointmentDisclosure,
      @NonNull View scheduleAppointmentDivider,
      @NonNull RelativeLayout scheduleAppointmentRow,
      @NonNull ScrollView scrollView,
      @NonNull TextView sessionsHeader,
      @NonNull LinearLayout sessionsItemsContainer,
      @NonNull LinearLayout socialMediaContainer,
      @NonNull TextView socialMediaHeader,
      @NonNull TextView speakersHeader,
      @NonNull LinearLayout speakersItemsContainer,
      @NonNull TextView tags,
      @NonNull TextView title,
      @NonNull ImageView toggle,
      @NonNull TextView twitter,
      @NonNull ImageView twitterDisclosure,
      @NonNull RelativeLayout twitterRow,
      @NonNull TextView website,
      @NonNull ImageView websiteDisclosure,
      @NonNull View websiteDivider,
      @NonNull RelativeLayout websiteRow,
      @NonNull TextView youtube,
      @NonNull ImageView youtubeDisclosure,
      @NonNull RelativeLayout youtubeRow) {
    // Kept private and exposed only through getRoot, while the public scrollView field receives
    // the same object further down.
    this.rootView = rootView;
    // Each final field must be assigned exactly once here, or the class does not compile, so
    // adding a field also means adding both a parameter and an assignment.
    this.address = address;
    this.addressDisclosure = addressDisclosure;
    this.addressDivider = addressDivider;
    this.addressRow = addressRow;
    this.bodySpacer = bodySpacer;
    this.booth = booth;
    this.contact = contact;
    this.contactDisclosure = contactDisclosure;
    this.contactDivider = contactDivider;
    this.contactInfoContainer = contactInfoContainer;
    this.contactInfoHeader = contactInfoHeader;
    this.contactRow = contactRow;
    this.custom1 = custom1;
    this.custom1Divider = custom1Divider;
    this.custom1Label = custom1Label;
    this.custom1Row = custom1Row;
    this.custom2 = custom2;
    this.custom2Label = custom2Label;
    this.custom2Row = custom2Row;
    this.customItemsContainer = customItemsContainer;
    this.description = description;
    this.email = email;
    this.emailDisclosure = emailDisclosure;
    this.emailDivider = emailDivider;
    this.emailRow = emailRow;
    this.facebook = facebook;
    this.facebookDisclosure = facebookDisclosure;
    this.facebookRow = facebookRow;
    this.fax = fax;
    this.faxDisclosure = faxDisclosure;
    this.faxDivider = faxDivider;
    this.faxLabel = faxLabel;
    this.faxRow = faxRow;
    this.featured = featured;
    this.headerContainer = headerContainer;
    this.informationContainer = informationContainer;
    this.informationHeader = informationHeader;
    this.innerContainer = innerContainer;
    this.linkedin = linkedin;
    this.linkedinDisclosure = linkedinDisclosure;
    this.linkedinRow = linkedinRow;
    this.logo = logo;
    this.notes = notes;
    this.notesDisclosure = notesDisclosure;
    this.notesLink = notesLink;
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
    this.scheduleAppointment = scheduleAppointment;
    this.scheduleAppointmentDisclosure = scheduleAppointmentDisclosure;
    this.scheduleAppointmentDivider = scheduleAppointmentDivider;
    this.scheduleAppointmentRow = scheduleAppointmentRow;
    // Receives the same object as rootView, because bind passes its scrollView variable for both
    // parameters.
    this.scrollView = scrollView;
    this.sessionsHeader = sessionsHeader;
    this.sessionsItemsContainer = sessionsItemsContainer;
    this.socialMediaContainer = socialMediaContainer;
    this.socialMediaHeader = socialMediaHeader;
    this.speakersHeader = speakersHeader;
    this.speakersItemsContainer = speakersItemsContainer;
    this.tags = tags;
    this.title = title;
    this.toggle = toggle;
    this.twitter = twitter;
    this.twitterDisclosure = twitterDisclosure;
    this.twitterRow = twitterRow;
    this.website = website;
    this.websiteDisclosure = websiteDisclosure;
    this.websiteDivider = websiteDivider;
    this.websiteRow = websiteRow;
    this.youtube = youtube;
    this.youtubeDisclosure = youtubeDisclosure;
    // The constructor checks nothing. The @NonNull markers are annotations rather than runtime
    // checks, so the non-null guarantee on every field comes from the checks in bind alone.
    this.youtubeRow = youtubeRow;
  }

  /**
   * Narrows the View return type of the ViewBinding interface to ScrollView, so callers get the
   * scrolling container without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the stored root as is, with no lookup or check on each call.
    return rootView;
  }

  /**
   * For callers with no parent yet. The layout is inflated detached, so the layout_ attributes on
   * its root element have no parent to be resolved against.
   */
  @NonNull
  public static FragmentExhibitordetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the three-argument overload never reaches
    // its addView call on this path.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because addView is then called on it.
   */
  @NonNull
  public static FragmentExhibitordetailBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attaching is wanted. The parent is still
    // passed so the inflater can build layout params from it for the root. With true,
    // LayoutInflater would return the parent rather than the inflated root, and bind would then
    // search from the wrong view.
    View view = inflater.inflate(R.layout.fragment_exhibitordetail, parent, false);
    // Attaching by hand after inflating gives the same result as attachToRoot true, while keeping
    // the inflated root as the value passed to bind.
    if (attachToParent) {
      parent.addView(view);
    }
    // The inflated root goes through the same checks as a root passed to bind directly, so both
    // inflate paths can throw the same missing-view and cast exceptions.
    return bind(view);
  }

  /**
   * Accepts any view whose subtree carries the required ids, including a root that something else
   * inflated. Each lookup sits one level deeper than the last and runs only when all earlier ones
   * found their view. The first failure records its id and falls through the else chain to the
   * single throw at the end, so a non-null return always means every field was found.
   */
  @NonNull
  public static FragmentExhibitordetailBinding bind(@NonNull View rootView) {
    // Id of the first required view that could not be found
    int idForMissingId;

    // findViewById searches rootView and all its descendants, and returns null when no view has
    // the id. The cast runs before the null check: casting null is allowed, but a found view of
    // the wrong type throws a ClassCastException here, and the missing-view message is never
    // built.
    TextView address = (TextView) rootView.findViewById(R.id.address);
    if (address == null) {
      // Only the id is recorded here. Falling out of the nested ifs leads to the one throw at the
      // end of the method, so every missing view is reported the same way.
      idForMissingId = R.id.address;
    } else {
      // Reached only when address was found, so the depth of each lookup in this nest matches its
      // place in the checking order.
      ImageView addressDisclosure = (ImageView) rootView.findViewById(R.id.addressDisclosure);
      if (addressDisclosure == null) {
        idForMissingId = R.id.addressDisclosure;
      } else {
        // No cast, because the field is a plain View. The only way this step can fail is a missing
        // id.
        View addressDivider = rootView.findViewById(R.id.addressDivider);
        if (addressDivider == null) {
          idForMissingId = R.id.addressDivider;
        } else {
          // Cast to RelativeLayout. Some other ViewGroup carrying this id would throw here rather
          // than be reported as missing.
          RelativeLayout addressRow = (RelativeLayout) rootView.findViewById(R.id.addressRow);
          if (addressRow == null) {
            idForMissingId = R.id.addressRow;
          } else {
            View bodySpacer = rootView.findViewById(R.id.bodySpacer);
            if (bodySpacer == null) {
              idForMissingId = R.id.bodySpacer;
            } else {
              // Worked case for the order: if booth and email were both missing, booth is checked
              // first, its id is recorded, and email is never looked up. The exception therefore
              // names only booth.
              TextView booth = (TextView) rootView.findViewById(R.id.booth);
              if (booth == null) {
                idForMissingId = R.id.booth;
              } else {
                TextView contact = (TextView) rootView.findViewById(R.id.contact);
                if (contact == null) {
                  idForMissingId = R.id.contact;
                } else {
                  ImageView contactDisclosure = (ImageView) rootView.findViewById(R.id.contactDisclosure);
                  if (contactDisclosure == null) {
                    idForMissingId = R.id.contactDisclosure;
                  } else {
                    View contactDivider = rootView.findViewById(R.id.contactDivider);
                    if (contactDivider == null) {
                      idForMissingId = R.id.contactDivider;
                    } else {
                      // The lookup ignores where this container sits in the tree. It does not need
                      // to be inside contactRow or any other view, only somewhere beneath
                      // rootView.
                      LinearLayout contactInfoContainer = (LinearLayout) rootView.findViewById(R.id.contactInfoContainer);
                      if (contactInfoContainer == null) {
                        idForMissingId = R.id.contactInfoContainer;
                      } else {
                        TextView contactInfoHeader = (TextView) rootView.findViewById(R.id.contactInfoHeader);
                        if (contactInfoHeader == null) {
                          idForMissingId = R.id.contactInfoHeader;
                        } else {
                          RelativeLayout contactRow = (RelativeLayout) rootView.findViewById(R.id.contactRow);
                          if (contactRow == null) {
                            idForMissingId = R.id.contactRow;
                          } else {
                            // Start of the custom1 members, checked in the order custom1,
                            // custom1Divider, custom1Label, custom1Row.
                            TextView custom1 = (TextView) rootView.findViewById(R.id.custom1);
                            if (custom1 == null) {
                              idForMissingId = R.id.custom1;
                            } else {
                              View custom1Divider = rootView.findViewById(R.id.custom1Divider);
                              if (custom1Divider == null) {
                                idForMissingId = R.id.custom1Divider;
                              } else {
                                TextView custom1Label = (TextView) rootView.findViewById(R.id.custom1Label);
                                if (custom1Label == null) {
                                  idForMissingId = R.id.custom1Label;
                                } else {
                                  RelativeLayout custom1Row = (RelativeLayout) rootView.findViewById(R.id.custom1Row);
                                  if (custom1Row == null) {
                                    idForMissingId = R.id.custom1Row;
                                  } else {
                                    // If two views under the root share an id, findViewById
                                    // returns one of them, chosen by its traversal order, and bind
                                    // cannot tell that a duplicate exists.
                                    TextView custom2 = (TextView) rootView.findViewById(R.id.custom2);
                                    if (custom2 == null) {
                                      idForMissingId = R.id.custom2;
                                    } else {
                                      TextView custom2Label = (TextView) rootView.findViewById(R.id.custom2Label);
                                      if (custom2Label == null) {
                                        idForMissingId = R.id.custom2Label;
                                      } else {
                                        RelativeLayout custom2Row = (RelativeLayout) rootView.findViewById(R.id.custom2Row);
                                        if (custom2Row == null) {
                                          idForMissingId = R.id.custom2Row;
                                        } else {
                                          // Checked after custom2Row because the name sorts there.
                                          // With custom2Row present and this container missing,
                                          // the message names customItemsContainer.
                                          LinearLayout customItemsContainer = (LinearLayout) rootView.findViewById(R.id.customItemsContainer);
                                          if (customItemsContainer == null) {
                                            idForMissingId = R.id.customItemsContainer;
                                          } else {
                                            // A plain TextView check. Any TextView subclass
                                            // carrying this id, including an EditText or a Button,
                                            // passes the cast.
                                            TextView description = (TextView) rootView.findViewById(R.id.description);
                                            if (description == null) {
                                              idForMissingId = R.id.description;
                                            } else {
                                              TextView email = (TextView) rootView.findViewById(R.id.email);
                                              if (email == null) {
                                                idForMissingId = R.id.email;
                                              } else {
                                                ImageView emailDisclosure = (ImageView) rootView.findViewById(R.id.emailDisclosure);
                                                if (emailDisclosure == null) {
                                                  idForMissingId = R.id.emailDisclosure;
                                                } else {
                                                  View emailDivider = rootView.findViewById(R.id.emailDivider);
                                                  if (emailDivider == null) {
                                                    idForMissingId = R.id.emailDivider;
                                                  } else {
                                                    // Last of the email group. Only after it is found
                                                    // does bind move on to the facebook members.
                                                    RelativeLayout emailRow = (RelativeLayout) rootView.findViewById(R.id.emailRow);
                                                    if (emailRow == null) {
                                                      idForMissingId = R.id.emailRow;
                                                    } else {
                                                      // The facebook group has only three lookups here,
                                                      // text, disclosure and row, because this binding has
                                                      // no divider field for it.
                                                      TextView facebook = (TextView) rootView.findViewById(R.id.facebook);
                                                      if (facebook == null) {
                                                        idForMissingId = R.id.facebook;
                                                      } else {
                                                        ImageView facebookDisclosure = (ImageView) rootView.findViewById(R.id.facebookDisclosure);
                                                        if (facebookDisclosure == null) {
                                                          idForMissingId = R.id.facebookDisclosure;
                                                        } else {
                                                          RelativeLayout facebookRow = (RelativeLayout) rootView.findViewById(R.id.facebookRow);
                                                          if (facebookRow == null) {
                                                            idForMissingId = R.id.facebookRow;
                                                          } else {
                                                            TextView fax = (TextView) rootView.findViewById(R.id.fax);
                                                            if (fax == null) {
                                                              idForMissingId = R.id.fax;
                                                            } else {
                                                              ImageView faxDisclosure = (ImageView) rootView.findViewById(R.id.faxDisclosure);
                                                              if (faxDisclosure == null) {
                                                                idForMissingId = R.id.faxDisclosure;
                                                              } else {
                                                                View faxDivider = rootView.findViewById(R.id.faxDivider);
                                                                if (faxDivider == null) {
                                                                  idForMissingId = R.id.faxDivider;
                                                                } else {
                                                                  // faxLabel is checked after faxDivider and before
                                                                  // faxRow, following the alphabetical order of the
                                                                  // five fax names.
                                                                  TextView faxLabel = (TextView) rootView.findViewById(R.id.faxLabel);
                                                                  if (faxLabel == null) {
                                                                    idForMissingId = R.id.faxLabel;
                                                                  } else {
                                                                    RelativeLayout faxRow = (RelativeLayout) rootView.findViewById(R.id.faxRow);
                                                                    if (faxRow == null) {
                                                                      idForMissingId = R.id.faxRow;
                                                                    } else {
                                                                      // featured follows the fax group because fe sorts
                                                                      // after fa. A missing featured view is therefore
                                                                      // only reported once all five fax views are present.
                                                                      TextView featured = (TextView) rootView.findViewById(R.id.featured);
                                                                      if (featured == null) {
                                                                        idForMissingId = R.id.featured;
                                                                      } else {
                                                                        // The one header-like container checked with a
                                                                        // RelativeLayout cast.
                                                                        RelativeLayout headerContainer = (RelativeLayout) rootView.findViewById(R.id.headerContainer);
                                                                        if (headerContainer == null) {
                                                                          idForMissingId = R.id.headerContainer;
                                                                        } else {
                                                                          LinearLayout informationContainer = (LinearLayout) rootView.findViewById(R.id.informationContainer);
                                                                          if (informationContainer == null) {
                                                                            idForMissingId = R.id.informationContainer;
                                                                          } else {
                                                                            TextView informationHeader = (TextView) rootView.findViewById(R.id.informationHeader);
                                                                            if (informationHeader == null) {
                                                                              idForMissingId = R.id.informationHeader;
                                                                            } else {
                                                                              // innerContainer follows informationHeader because
                                                                              // inf sorts before inn.
                                                                              LinearLayout innerContainer = (LinearLayout) rootView.findViewById(R.id.innerContainer);
                                                                              if (innerContainer == null) {
                                                                                idForMissingId = R.id.innerContainer;
                                                                              } else {
                                                                                TextView linkedin = (TextView) rootView.findViewById(R.id.linkedin);
                                                                                if (linkedin == null) {
                                                                                  idForMissingId = R.id.linkedin;
                                                                                } else {
                                                                                  ImageView linkedinDisclosure = (ImageView) rootView.findViewById(R.id.linkedinDisclosure);
                                                                                  if (linkedinDisclosure == null) {
                                                                                    idForMissingId = R.id.linkedinDisclosure;
                                                                                  } else {
                                                                                    RelativeLayout linkedinRow = (RelativeLayout) rootView.findViewById(R.id.linkedinRow);
                                                                                    if (linkedinRow == null) {
                                                                                      idForMissingId = R.id.linkedinRow;
                                                                                    } else {
                                                                                      // logo is cast to ImageView, so any ImageView
                                                                                      // subclass with this id is accepted.
                                                                                      ImageView logo = (ImageView) rootView.findViewById(R.id.logo);
                                                                                      if (logo == null) {
                                                                                        idForMissingId = R.id.logo;
                                                                                      } else {
                                                                                        // The cast needs an EditText or a subclass. A
                                                                                        // TextView here throws a ClassCastException even
                                                                                        // though EditText and TextView share most behaviour.
                                                                                        EditText notes = (EditText) rootView.findViewById(R.id.notes);
                                                                                        if (notes == null) {
                                                                                          idForMissingId = R.id.notes;
                                                                                        } else {
                                                                                          ImageView notesDisclosure = (ImageView) rootView.findViewById(R.id.notesDisclosure);
                                                                                          if (notesDisclosure == null) {
                                                                                            idForMissingId = R.id.notesDisclosure;
                                                                                          } else {
                                                                                            // Last of the notes group. notes, notesDisclosure
                                                                                            // and notesLink have no row lookup, unlike the
                                                                                            // address or phone groups.
                                                                                            TextView notesLink = (TextView) rootView.findViewById(R.id.notesLink);
                                                                                            if (notesLink == null) {
                                                                                              idForMissingId = R.id.notesLink;
                                                                                            } else {
                                                                                              TextView phone = (TextView) rootView.findViewById(R.id.phone);
                                                                                              if (phone == null) {
                                                                                                idForMissingId = R.id.phone;
                                                                                              } else {
                                                                                                ImageView phoneDisclosure = (ImageView) rootView.findViewById(R.id.phoneDisclosure);
                                                                                                if (phoneDisclosure == null) {
                                                                                                  idForMissingId = R.id.phoneDisclosure;
                                                                                                } else {
                                                                                                  View phoneDivider = rootView.findViewById(R.id.phoneDivider);
                                                                                                  if (phoneDivider == null) {
                                                                                                    idForMissingId = R.id.phoneDivider;
                                                                                                  } else {
                                                                                                    TextView phoneLabel = (TextView) rootView.findViewById(R.id.phoneLabel);
                                                                                                    if (phoneLabel == null) {
                                                                                                      idForMissingId = R.id.phoneLabel;
                                                                                                    } else {
                                                                                                      // phoneRow closes the five-part phone group, which
                                                                                                      // is checked in the order phone, phoneDisclosure,
                                                                                                      // phoneDivider, phoneLabel, phoneRow.
                                                                                                      RelativeLayout phoneRow = (RelativeLayout) rootView.findViewById(R.id.phoneRow);
                                                                                                      if (phoneRow == null) {
                                                                                                        idForMissingId = R.id.phoneRow;
                                                                                                      } else {
                                                                                                        // Opens the six resources lookups, all of which must
                                                                                                        // pass even though only part of that section may
                                                                                                        // appear on screen at a time.
                                                                                                        LinearLayout resourcesContainer = (LinearLayout) rootView.findViewById(R.id.resourcesContainer);
                                                                                                        if (resourcesContainer == null) {
                                                                                                          idForMissingId = R.id.resourcesContainer;
                                                                                                        } else {
                                                                                                          TextView resourcesHeader = (TextView) rootView.findViewById(R.id.resourcesHeader);
                                                                                                          if (resourcesHeader == null) {
                                                                                                            idForMissingId = R.id.resourcesHeader;
                                                                                                          } else {
                                                                                                            LinearLayout resourcesNoItemsContainer = (LinearLayout) rootView.findViewById(R.id.resourcesNoItemsContainer);
                                                                                                            if (resourcesNoItemsContainer == null) {
                                                                                                              idForMissingId = R.id.resourcesNoItemsContainer;
                                                                                                            } else {
                                                                                                              // The only AppCompatButton cast in bind. Another
                                                                                                              // widget type with this id throws a
                                                                                                              // ClassCastException here.
                                                                                                              AppCompatButton resourcesNoItemsDetailsButton = (AppCompatButton) rootView.findViewById(R.id.resourcesNoItemsDetailsButton);
                                                                                                              if (resourcesNoItemsDetailsButton == null) {
                                                                                                                idForMissingId = R.id.resourcesNoItemsDetailsButton;
                                                                                                              } else {
                                                                                                                TextView resourcesNoItemsDetailsText = (TextView) rootView.findViewById(R.id.resourcesNoItemsDetailsText);
                                                                                                                if (resourcesNoItemsDetailsText == null) {
                                                                                                                  idForMissingId = R.id.resourcesNoItemsDetailsText;
                                                                                                                } else {
                                                                                                                  // resourcesNoItemsMainText is checked after
                                                                                                                  // resourcesNoItemsDetailsText because Main sorts
                                                                                                                  // after Details.
                                                                                                                  TextView resourcesNoItemsMainText = (TextView) rootView.findViewById(R.id.resourcesNoItemsMainText);
                                                                                                                  if (resourcesNoItemsMainText == null) {
                                                                                                                    idForMissingId = R.id.resourcesNoItemsMainText;
                                                                                                                  } else {
                                                                                                                    TextView scheduleAppointment = (TextView) rootView.findViewById(R.id.scheduleAppointment);
                                                                                                                    if (scheduleAppointment == null) {
                                                                                                                      idForMissingId = R.id.scheduleAppointment;
                                                                                                                    } else {
                                                                                                                      ImageView scheduleAppointmentDisclosure = (ImageView) rootView.findViewById(R.id.scheduleAppointmentDisclosure);
                                                                                                                      if (scheduleAppointmentDisclosure == null) {
                                                                                                                        idForMissingId = R.id.scheduleAppointmentDisclosure;
                                                                                                                      } else {
                                                                                                                        View scheduleAppointmentDivider = rootView.findViewById(R.id.scheduleAppointmentDivider);
                                                                                                                        if (scheduleAppointmentDivider == null) {
                                                                                                                          idForMissingId = R.id.scheduleAppointmentDivider;
                                                                                                                        } else {
                                                                                                                          // The last lookup before the root cast. Reaching the
                                                                                                                          // next step means every id from address through
                                                                                                                          // scheduleAppointmentRow was found.
                                                                                                                          RelativeLayout scheduleAppointmentRow = (RelativeLayout) rootView.findViewById(R.id.scheduleAppointmentRow);
                                                                                                                          if (scheduleAppointmentRow == null) {
                                                                                                                            idForMissingId = R.id.scheduleAppointmentRow;
                                                                                                                          } else {
                                                                                                                            // Not a lookup: the root itself is cast, so there is
                                                                                                                            // no null check for this field. If the root is not a
                                                                                                                            // ScrollView this throws a ClassCastException, but
                                                                                                                            // only after every earlier lookup succeeded. A
                                                                                                                            // layout whose root is another type and which also
                                                                                                                            // lacks address fails with the missing-view
                                                                                                                            // NullPointerException for address instead.
                                                                                                                            ScrollView scrollView = (ScrollView) rootView;
                                                                                                                            // Lookups resume after the root cast, still in
                                                                                                                            // alphabetical order. scrollView sits between
                                                                                                                            // scheduleAppointmentRow and sessionsHeader, where
                                                                                                                            // its name sorts.
                                                                                                                            TextView sessionsHeader = (TextView) rootView.findViewById(R.id.sessionsHeader);
                                                                                                                            if (sessionsHeader == null) {
                                                                                                                              idForMissingId = R.id.sessionsHeader;
                                                                                                                            } else {
                                                                                                                              LinearLayout sessionsItemsContainer = (LinearLayout) rootView.findViewById(R.id.sessionsItemsContainer);
                                                                                                                              if (sessionsItemsContainer == null) {
                                                                                                                                idForMissingId = R.id.sessionsItemsContainer;
                                                                                                                              } else {
                                                                                                                                // The socialMedia container is checked before its
                                                                                                                                // header because Container sorts before Header, the
                                                                                                                                // same order used for the information and resources
                                                                                                                                // pairs.
                                                                                                                                LinearLayout socialMediaContainer = (LinearLayout) rootView.findViewById(R.id.socialMediaContainer);
                                                                                                                                if (socialMediaContainer == null) {
                                                                                                                                  idForMissingId = R.id.socialMediaContainer;
                                                                                                                                } else {
                                                                                                                                  TextView socialMediaHeader = (TextView) rootView.findViewById(R.id.socialMediaHeader);
                                                                                                                                  if (socialMediaHeader == null) {
                                                                                                                                    idForMissingId = R.id.socialMediaHeader;
                                                                                                                                  } else {
                                                                                                                                    TextView speakersHeader = (TextView) rootView.findViewById(R.id.speakersHeader);
                                                                                                                                    if (speakersHeader == null) {
                                                                                                                                      idForMissingId = R.id.speakersHeader;
                                                                                                                                    } else {
                                                                                                                                      LinearLayout speakersItemsContainer = (LinearLayout) rootView.findViewById(R.id.speakersItemsContainer);
                                                                                                                                      if (speakersItemsContainer == null) {
                                                                                                                                        idForMissingId = R.id.speakersItemsContainer;
                                                                                                                                      } else {
                                                                                                                                        // tags follows speakersItemsContainer in the order,
                                                                                                                                        // so a layout missing both reports
                                                                                                                                        // speakersItemsContainer.
                                                                                                                                        TextView tags = (TextView) rootView.findViewById(R.id.tags);
                                                                                                                                        if (tags == null) {
                                                                                                                                          idForMissingId = R.id.tags;
                                                                                                                                        } else {
                                                                                                                                          TextView title = (TextView) rootView.findViewById(R.id.title);
                                                                                                                                          if (title == null) {
                                                                                                                                            idForMissingId = R.id.title;
                                                                                                                                          } else {
                                                                                                                                            // toggle is cast to ImageView like logo, so a found
                                                                                                                                            // view of another type throws a ClassCastException
                                                                                                                                            // before any null check.
                                                                                                                                            ImageView toggle = (ImageView) rootView.findViewById(R.id.toggle);
                                                                                                                                            if (toggle == null) {
                                                                                                                                              idForMissingId = R.id.toggle;
                                                                                                                                            } else {
                                                                                                                                              TextView twitter = (TextView) rootView.findViewById(R.id.twitter);
                                                                                                                                              if (twitter == null) {
                                                                                                                                                idForMissingId = R.id.twitter;
                                                                                                                                              } else {
                                                                                                                                                ImageView twitterDisclosure = (ImageView) rootView.findViewById(R.id.twitterDisclosure);
                                                                                                                                                if (twitterDisclosure == null) {
                                                                                                                                                  idForMissingId = R.id.twitterDisclosure;
                                                                                                                                                } else {
                                                                                                                                                  RelativeLayout twitterRow = (RelativeLayout) rootView.findViewById(R.id.twitterRow);
                                                                                                                                                  if (twitterRow == null) {
                                                                                                                                                    idForMissingId = R.id.twitterRow;
                                                                                                                                                  } else {
                                                                                                                                                    TextView website = (TextView) rootView.findViewById(R.id.website);
                                                                                                                                                    if (website == null) {
                                                                                                                                                      idForMissingId = R.id.website;
                                                                                                                                                    } else {
                                                                                                                                                      ImageView websiteDisclosure = (ImageView) rootView.findViewById(R.id.websiteDisclosure);
                                                                                                                                                      if (websiteDisclosure == null) {
                                                                                                                                                        idForMissingId = R.id.websiteDisclosure;
                                                                                                                                                      } else {
                                                                                                                                                        // Website is the only link-style group with a
                                                                                                                                                        // divider lookup, matching its divider field.
                                                                                                                                                        View websiteDivider = rootView.findViewById(R.id.websiteDivider);
                                                                                                                                                        if (websiteDivider == null) {
                                                                                                                                                          idForMissingId = R.id.websiteDivider;
                                                                                                                                                        } else {
                                                                                                                                                          RelativeLayout websiteRow = (RelativeLayout) rootView.findViewById(R.id.websiteRow);
                                                                                                                                                          if (websiteRow == null) {
                                                                                                                                                            idForMissingId = R.id.websiteRow;
                                                                                                                                                          } else {
                                                                                                                                                            TextView youtube = (TextView) rootView.findViewById(R.id.youtube);
                                                                                                                                                            if (youtube == null) {
                                                                                                                                                              idForMissingId = R.id.youtube;
                                                                                                                                                            } else {
                                                                                                                                                              ImageView youtubeDisclosure = (ImageView) rootView.findViewById(R.id.youtubeDisclosure);
                                                                                                                                                              if (youtubeDisclosure == null) {
                                                                                                                                                                idForMissingId = R.id.youtubeDisclosure;
                                                                                                                                                              } else {
                                                                                                                                                                // The final lookup. Passing it means every typed
                                                                                                                                                                // field has a non-null value and the instance can be
                                                                                                                                                                // built.
                                                                                                                                                                RelativeLayout youtubeRow = (RelativeLayout) rootView.findViewById(R.id.youtubeRow);
                                                                                                                                                                // A missing youtubeRow is reported only after all
                                                                                                                                                                // other views were found, because it is last in the
                                                                                                                                                                // order.
                                                                                                                                                                if (youtubeRow == null) {
                                                                                                                                                                  idForMissingId = R.id.youtubeRow;
                                                                                                                                                                } else {
                                                                                                                                                                  // scrollView is passed twice: first as the root,
                                                                                                                                                                  // then as the scrollView field. Both references
                                                                                                                                                                  // therefore point at the same object.
                                                                                                                                                                  return new FragmentExhibitordetailBinding(
                                                                                                                                                                      scrollView,
                                                                                                                                                                      address,
                                                                                                                                                                      addressDisclosure,
                                                                                                                                                                      addressDivider,
                                                                                                                                                                      addressRow,
                                                                                                                                                                      bodySpacer,
                                                                                                                                                                      booth,
                                                                                                                                                                      contact,
                                                                                                                                                                      contactDisclosure,
                                                                                                                                                                      contactDivider,
                                                                                                                                                                      contactInfoContainer,
                                                                                                                                                                      contactInfoHeader,
                                                                                                                                                                      contactRow,
                                                                                                                                                                      custom1,
                                                                                                                                                                      custom1Divider,
                                                                                                                                                                      custom1Label,
                                                                                                                                                                      custom1Row,
                                                                                                                                                                      custom2,
                                                                                                                                                                      custom2Label,
                                                                                                                                                                      custom2Row,
                                                                                                                                                                      customItemsContainer,
                                                                                                                                                                      description,
                                                                                                                                                                      email,
                                                                                                                                                                      emailDisclosure,
                                                                                                                                                                      emailDivider,
                                                                                                                                                                      emailRow,
                                                                                                                                                                      facebook,
                                                                                                                                                                      facebookDisclosure,
                                                                                                                                                                      facebookRow,
                                                                                                                                                                      fax,
                                                                                                                                                                      faxDisclosure,
                                                                                                                                                                      faxDivider,
                                                                                                                                                                      faxLabel,
                                                                                                                                                                      faxRow,
                                                                                                                                                                      featured,
                                                                                                                                                                      headerContainer,
                                                                                                                                                                      informationContainer,
                                                                                                                                                                      informationHeader,
                                                                                                                                                                      innerContainer,
                                                                                                                                                                      linkedin,
                                                                                                                                                                      linkedinDisclosure,
                                                                                                                                                                      linkedinRow,
                                                                                                                                                                      logo,
                                                                                                                                                                      notes,
                                                                                                                                                                      notesDisclosure,
                                                                                                                                                                      notesLink,
                                                                                                                                                                      phone,
                                                                                                                                                                      phoneDisclosure,
                                                                                                                                                                      phoneDivider,
                                                                                                                                                                      phoneLabel,
                                                                                                                                                                      phoneRow,
                                                                                                                                                                      resourcesContainer,
                                                                                                                                                                      resourcesHeader,
                                                                                                                                                                      resourcesNoItemsContainer,
                                                                                                                                                                      resourcesNoItemsDetailsButton,
                                                                                                                                                                      resourcesNoItemsDetailsText,
                                                                                                                                                                      resourcesNoItemsMainText,
                                                                                                                                                                      scheduleAppointment,
                                                                                                                                                                      scheduleAppointmentDisclosure,
                                                                                                                                                                      scheduleAppointmentDivider,
                                                                                                                                                                      scheduleAppointmentRow,
                                                                                                                                                                      scrollView,
                                                                                                                                                                      sessionsHeader,
                                                                                                                                                                      sessionsItemsContainer,
                                                                                                                                                                      socialMediaContainer,
                                                                                                                                                                      socialMediaHeader,
                                                                                                                                                                      speakersHeader,
                                                                                                                                                                      speakersItemsContainer,
                                                                                                                                                                      tags,
                                                                                                                                                                      title,
                                                                                                                                                                      toggle,
                                                                                                                                                                      twitter,
                                                                                                                                                                      twitterDisclosure,
                                                                                                                                                                      twitterRow,
                                                                                                                                                                      website,
                                                                                                                                                                      websiteDisclosure,
                                                                                                                                                                      websiteDivider,
                                                                                                                                                                      websiteRow,
                                                                                                                                                                      youtube,
                                                                                                                                                                      youtubeDisclosure,
                                                                                                                                                                      youtubeRow
                                                                                                                                                                  );
                                                                                                                                                                }
                                                                                                                                                              }
                                                                                                                                                            }
                                                                                                                                                          }
                                                                                                                                                        }
                                                                                                                                                      }
                                                                                                                                                    }
                                                                                                                                                  }
                                                                                                                                                }
                                                                                                                                              }
                                                                                                                                            }
                                                                                                                                          }
                                                                                                                                        }
                                                                                                                                      }
                                                                                                                                    }
                                                                                                                                  }
                                                                                                                                }
                                                                                                                              }
                                                                                                                            }
                                                                                                                          }
                                                                                                                        }
                                                                                                                      }
                                                                                                                    }
                                                                                                                  }
                                                                                                                }
                                                                                                              }
                                                                                                            }
                                                                                                          }
                                                                                                        }
                                                                                                      }
                                                                                                    }
                                                                                                  }
                                                                                                }
                                                                                              }
                                                                                            }
                                                                                          }
                                                                                        }
                                                                                      }
                                                                                    }
                                                                                  }
                                                                                }
                                                                              }
                                                                            }
                                                                          }
                                                                        }
                                                                      }
                                                                    }
                                                                  }
                                                                }
                                                              }
                                                            }
                                                          }
                                                        }
                                                      }
                                                    }
                                                  }
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // Reached only when a lookup failed. Java's definite-assignment rule holds here, because every
    // path that falls through assigned idForMissingId, while the one fully successful path
    // returned. The name comes back in the form package:type/entry, for example with the entry
    // booth when booth was the first view missing.
    String missingId = rootView.getResources().getResourceName(idForMissingId);
    // Signals a missing view as a NullPointerException whose message ends with the resolved
    // resource name. Only the first missing id is named, even if others are absent too.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
