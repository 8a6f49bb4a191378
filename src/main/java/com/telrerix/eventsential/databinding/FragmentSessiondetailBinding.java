/*
 * Turns the fragment_sessiondetail layout into an object whose final fields hold its views with
 * their exact types. The inflate overloads build the tree from the layout resource and pass its
 * root to bind. bind looks up every required id under that root in alphabetical order, then either
 * returns a binding with every field set or throws an exception naming the first id it could not
 * find. The root must be a ScrollView, and it also fills the scrollView field, so that field and
 * getRoot return the same object.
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
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class FragmentSessiondetailBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which narrows ViewBinding's View return type to
   * ScrollView. It is the same object later stored in the public scrollView field.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Like every public field, this view is required: bind refuses to build a binding unless a view
   * with this id exists under the root. Visibility does not affect findViewById, so a view marked
   * GONE in the layout still satisfies the lookup.
   */
  @NonNull
  public final LinearLayout accessDenied;

  @NonNull
  public final TextView accessDeniedInstructions;

  @NonNull
  public final TextView accessDeniedTitle;

  @NonNull
  public final LinearLayout childSessionsContainer;

  @NonNull
  public final RelativeLayout childSessionsHeader;

  @NonNull
  public final TextView childSessionsLabel;

  /**
   * Typed as LinearLayout, not as a button, so the layout must use a LinearLayout (or a subclass)
   * for this id, or the typed lookup in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout childSessionsSelectButton;

  @NonNull
  public final ImageView childSessionsSelectIcon;

  @NonNull
  public final TextView childSessionsSelectLabel;

  @NonNull
  public final LinearLayout customItemsContainer;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView details;

  /**
   * Declared as plain View, so any view class carrying this id satisfies the lookup; the same
   * holds for informationSpacer.
   */
  @NonNull
  public final View detailsDivider;

  /**
   * One of the AppCompatButton fields, along with postButton, postsLink and
   * resourcesNoItemsDetailsButton. Each lookup casts to AppCompatButton, so the view found under
   * that id must be an AppCompatButton or a subclass.
   */
  @NonNull
  public final AppCompatButton embeddedVideoButton;

  /**
   * An androidx CardView; a view of another class under this id fails the cast in bind.
   */
  @NonNull
  public final CardView embeddedVideoContainer;

  @NonNull
  public final TextView embeddedVideoLabel;

  @NonNull
  public final TextView exhibitorsHeader;

  @NonNull
  public final LinearLayout exhibitorsItemsContainer;

  @NonNull
  public final TextView featured;

  @NonNull
  public final RelativeLayout headerContainer;

  @NonNull
  public final RelativeLayout informationContainer;

  @NonNull
  public final TextView informationHeader;

  @NonNull
  public final View informationSpacer;

  @NonNull
  public final LinearLayout innerContainer;

  @NonNull
  public final TextView location;

  @NonNull
  public final ImageView lock;

  /**
   * EditText extends TextView, so a plain TextView under this id would fail the cast even though
   * most text fields here accept one.
   */
  @NonNull
  public final EditText notes;

  @NonNull
  public final ImageView notesDisclosure;

  @NonNull
  public final TextView notesLink;

  @NonNull
  public final RelativeLayout parentSessionContainer;

  @NonNull
  public final TextView parentSessionDate;

  @NonNull
  public final ImageView parentSessionDisclosure;

  @NonNull
  public final TextView parentSessionHeader;

  @NonNull
  public final TextView parentSessionLocation;

  @NonNull
  public final TextView parentSessionName;

  @NonNull
  public final AppCompatButton postButton;

  @NonNull
  public final AppCompatButton postsLink;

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
   * Not found by id: bind casts the root itself into this field, so it always refers to the same
   * object as rootView.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView speakersHeader;

  @NonNull
  public final LinearLayout speakersItemsContainer;

  @NonNull
  public final TextView tags;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView toggle;

  /**
   * Private, so bind is the only caller, and every argument has already been null-checked there.
   * Parameters follow the same alphabetical order as the fields and bind's locals. Many share a
   * type, such as TextView or LinearLayout, so swapping two arguments would still compile and
   * would bind the wrong views.
   */
  private FragmentSessiondetailBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout accessDenied, @NonNull TextView accessDeniedInstructions,
      @NonNull TextView accessDeniedTitle, @NonNull LinearLayout childSessionsContainer,
      @NonNull RelativeLayout childSessionsHeader, @NonNull TextView childSessionsLabel,
      @NonNull LinearLayout childSessionsSelectButton, @NonNull ImageView childSessionsSelectIcon,
      @NonNull TextView childSessionsSelectLabel, @NonNull LinearLayout customItemsContainer,
      @NonNull TextView date, @NonNull TextView details, @NonNull View detailsDivider,
      @NonNull AppCompatButton embeddedVideoButton, @NonNull CardView embeddedVideoContainer,
      @NonNull TextView embeddedVideoLabel, @NonNull TextView exhibitorsHeader,
      @NonNull LinearLayout exhibitorsItemsContainer, @NonNull TextView featured,
      @NonNull RelativeLayout headerContainer, @NonNull RelativeLayout informationContainer,
      @NonNull TextView informationHeader, @NonNull View informationSpacer,
      @NonNull LinearLayout innerContainer, @NonNull TextView location, @NonNull ImageView lock,
      @NonNull EditText notes, @NonNull ImageView notesDisclosure, @NonNull TextView notesLink,
      @NonNull RelativeLayout parentSessionContainer, @NonNull TextView parentSessionDate,
      @NonNull ImageView parentSessionDisclosure, @NonNull TextView parentSessionHeader,
      @NonNull TextView parentSessionLocation, @NonNull TextView parentSessionName,
      @NonNull AppCompatButton postButton, @NonNull AppCompatButton postsLink,
      @NonNull LinearLayout resourcesContainer, @NonNull TextView resourcesHeader,
      @NonNull LinearLayout resourcesNoItemsContainer,
      @NonNull AppCompatButton resourcesNoItemsDetailsButton,
      @NonNull TextView resourcesNoItemsDetailsText, @NonNull TextView resourcesNoItemsMainText,
      @NonNull ScrollView scrollView, @NonNull TextView speakersHeader,
      @NonNull LinearLayout speakersItemsContainer, @NonNull TextView tags, @NonNull TextView title,
      @NonNull ImageView toggle) {
    // bind passes the same root object here and as scrollView below, so both fields end up holding
    // one reference.
    this.rootView = rootView;
    this.accessDenied = accessDenied;
    this.accessDeniedInstructions = accessDeniedInstructions;
    this.accessDeniedTitle = accessDeniedTitle;
    this.childSessionsContainer = childSessionsContainer;
    this.childSessionsHeader = childSessionsHeader;
    this.childSessionsLabel = childSessionsLabel;
    this.childSessionsSelectButton = childSessionsSelectButton;
    this.childSessionsSelectIcon = childSessionsSelectIcon;
    this.childSessionsSelectLabel = childSessionsSelectLabel;
    this.customItemsContainer = customItemsContainer;
    this.date = date;
    this.details = details;
    this.detailsDivider = detailsDivider;
    this.embeddedVideoButton = embeddedVideoButton;
    this.embeddedVideoContainer = embeddedVideoContainer;
    this.embeddedVideoLabel = embeddedVideoLabel;
    this.exhibitorsHeader = exhibitorsHeader;
    this.exhibitorsItemsContainer = exhibitorsItemsContainer;
    this.featured = featured;
    this.headerContainer = headerContainer;
    this.informationContainer = informationContainer;
    this.informationHeader = informationHeader;
    this.informationSpacer = informationSpacer;
    this.innerContainer = innerContainer;
    this.location = location;
    this.lock = lock;
    this.notes = notes;
    this.notesDisclosure = notesDisclosure;
    this.notesLink = notesLink;
    this.parentSessionContainer = parentSessionContainer;
    this.parentSessionDate = parentSessionDate;
    this.parentSessionDisclosure = parentSessionDisclosure;
    this.parentSessionHeader = parentSessionHeader;
    this.parentSessionLocation = parentSessionLocation;
    this.parentSessionName = parentSessionName;
    this.postButton = postButton;
    this.postsLink = postsLink;
    this.resourcesContainer = resourcesContainer;
    this.resourcesHeader = resourcesHeader;
    this.resourcesNoItemsContainer = resourcesNoItemsContainer;
    this.resourcesNoItemsDetailsButton = resourcesNoItemsDetailsButton;
    this.resourcesNoItemsDetailsText = resourcesNoItemsDetailsText;
    this.resourcesNoItemsMainText = resourcesNoItemsMainText;
    this.scrollView = scrollView;
    this.speakersHeader = speakersHeader;
    this.speakersItemsContainer = speakersItemsContainer;
    this.tags = tags;
    this.title = title;
    this.toggle = toggle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSessiondetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout parameters and is attached nowhere; adding
    // it to a hierarchy is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSessiondetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach=false gives the root layout parameters derived from
    // parent; attaching is left to the addView below. attachToParent=true therefore needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_sessiondetail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths finish in bind, so a layout missing a required id fails the same way
    // whichever overload was used.
    return bind(root);
  }

  @NonNull
  public static FragmentSessiondetailBinding bind(@NonNull View rootView) {
    // The id of each lookup is kept so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this labelled block, skipping the return, while id still
    // holds the id that failed. The code after the block turns that id into the message.
    missingId: {
      // Lookups run in alphabetical order of the ids. If date and title were both missing, date is
      // reported, because the block is left at the first failure and later ids are never tried.
      id = R.id.accessDenied;
      // findViewById searches rootView and every descendant, and its generic result is cast to the
      // declared local type. A view with the right id but a different class therefore throws
      // ClassCastException instead of the named missing-id report.
      LinearLayout accessDenied = rootView.findViewById(id);
      if (accessDenied == null) {
        break missingId;
      }

      id = R.id.accessDeniedInstructions;
      TextView accessDeniedInstructions = rootView.findViewById(id);
      if (accessDeniedInstructions == null) {
        break missingId;
      }

      id = R.id.accessDeniedTitle;
      TextView accessDeniedTitle = rootView.findViewById(id);
      if (accessDeniedTitle == null) {
        break missingId;
      }

      id = R.id.childSessionsContainer;
      LinearLayout childSessionsContainer = rootView.findViewById(id);
      if (childSessionsContainer == null) {
        break missingId;
      }

      id = R.id.childSessionsHeader;
      // Typed as RelativeLayout, as are headerContainer, informationContainer and
      // parentSessionContainer; a LinearLayout under one of these ids would fail the cast.
      RelativeLayout childSessionsHeader = rootView.findViewById(id);
      if (childSessionsHeader == null) {
        break missingId;
      }

      id = R.id.childSessionsLabel;
      TextView childSessionsLabel = rootView.findViewById(id);
      if (childSessionsLabel == null) {
        break missingId;
      }

      id = R.id.childSessionsSelectButton;
      LinearLayout childSessionsSelectButton = rootView.findViewById(id);
      if (childSessionsSelectButton == null) {
        break missingId;
      }

      id = R.id.childSessionsSelectIcon;
      ImageView childSessionsSelectIcon = rootView.findViewById(id);
      if (childSessionsSelectIcon == null) {
        break missingId;
      }

      id = R.id.childSessionsSelectLabel;
      TextView childSessionsSelectLabel = rootView.findViewById(id);
      if (childSessionsSelectLabel == null) {
        break missingId;
      }

      id = R.id.customItemsContainer;
      LinearLayout customItemsContainer = rootView.findViewById(id);
      if (customItemsContainer == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = rootView.findViewById(id);
      if (date == null) {
        break missingId;
      }

      id = R.id.details;
      TextView details = rootView.findViewById(id);
      if (details == null) {
        break missingId;
      }

      id = R.id.detailsDivider;
      // With a View-typed local no cast can fail, so the null check is the only way this lookup
      // can stop the binding.
      View detailsDivider = rootView.findViewById(id);
      if (detailsDivider == null) {
        break missingId;
      }

      id = R.id.embeddedVideoButton;
      AppCompatButton embeddedVideoButton = rootView.findViewById(id);
      if (embeddedVideoButton == null) {
        break missingId;
      }

      id = R.id.embeddedVideoContainer;
      CardView embeddedVideoContainer = rootView.findViewById(id);
      if (embeddedVideoContainer == null) {
        break missingId;
      }

      id = R.id.embeddedVideoLabel;
      TextView embeddedVideoLabel = rootView.findViewById(id);
      if (embeddedVideoLabel == null) {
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

      id = R.id.featured;
      TextView featured = rootView.findViewById(id);
      if (featured == null) {
        break missingId;
      }

      id = R.id.headerContainer;
      RelativeLayout headerContainer = rootView.findViewById(id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.informationContainer;
      RelativeLayout informationContainer = rootView.findViewById(id);
      if (informationContainer == null) {
        break missingId;
      }

      id = R.id.informationHeader;
      TextView informationHeader = rootView.findViewById(id);
      if (informationHeader == null) {
        break missingId;
      }

      id = R.id.informationSpacer;
      View informationSpacer = rootView.findViewById(id);
      if (informationSpacer == null) {
        break missingId;
      }

      id = R.id.innerContainer;
      LinearLayout innerContainer = rootView.findViewById(id);
      if (innerContainer == null) {
        break missingId;
      }

      id = R.id.location;
      TextView location = rootView.findViewById(id);
      if (location == null) {
        break missingId;
      }

      id = R.id.lock;
      ImageView lock = rootView.findViewById(id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.notes;
      // Typed as EditText, so only an EditText or a subclass found under notes passes this lookup.
      EditText notes = rootView.findViewById(id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.notesDisclosure;
      ImageView notesDisclosure = rootView.findViewById(id);
      if (notesDisclosure == null) {
        break missingId;
      }

      id = R.id.notesLink;
      TextView notesLink = rootView.findViewById(id);
      if (notesLink == null) {
        break missingId;
      }

      id = R.id.parentSessionContainer;
      RelativeLayout parentSessionContainer = rootView.findViewById(id);
      if (parentSessionContainer == null) {
        break missingId;
      }

      id = R.id.parentSessionDate;
      TextView parentSessionDate = rootView.findViewById(id);
      if (parentSessionDate == null) {
        break missingId;
      }

      id = R.id.parentSessionDisclosure;
      ImageView parentSessionDisclosure = rootView.findViewById(id);
      if (parentSessionDisclosure == null) {
        break missingId;
      }

      id = R.id.parentSessionHeader;
      TextView parentSessionHeader = rootView.findViewById(id);
      if (parentSessionHeader == null) {
        break missingId;
      }

      id = R.id.parentSessionLocation;
      TextView parentSessionLocation = rootView.findViewById(id);
      if (parentSessionLocation == null) {
        break missingId;
      }

      id = R.id.parentSessionName;
      TextView parentSessionName = rootView.findViewById(id);
      if (parentSessionName == null) {
        break missingId;
      }

      id = R.id.postButton;
      AppCompatButton postButton = rootView.findViewById(id);
      if (postButton == null) {
        break missingId;
      }

      id = R.id.postsLink;
      AppCompatButton postsLink = rootView.findViewById(id);
      if (postsLink == null) {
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

      // No id is set and nothing is searched here; the root is cast directly. id still holds
      // resourcesNoItemsMainText's id, but no break can happen before the next assignment
      // overwrites it. A root that is not a ScrollView throws ClassCastException here, before the
      // remaining lookups run.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.speakersHeader;
      // The lookups resume after the root cast. Their order still decides which id is reported
      // when several are missing: with speakersHeader and toggle both absent, speakersHeader is
      // named.
      TextView speakersHeader = rootView.findViewById(id);
      if (speakersHeader == null) {
        break missingId;
      }

      id = R.id.speakersItemsContainer;
      LinearLayout speakersItemsContainer = rootView.findViewById(id);
      if (speakersItemsContainer == null) {
        break missingId;
      }

      id = R.id.tags;
      TextView tags = rootView.findViewById(id);
      if (tags == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toggle;
      ImageView toggle = rootView.findViewById(id);
      if (toggle == null) {
        break missingId;
      }

      // Reached only when every lookup found its view. The root is cast to ScrollView a second
      // time and passed both as the root and as scrollView, so getRoot and the public field share
      // one reference.
      return new FragmentSessiondetailBinding((ScrollView) rootView, accessDenied,
          accessDeniedInstructions, accessDeniedTitle, childSessionsContainer, childSessionsHeader,
          childSessionsLabel, childSessionsSelectButton, childSessionsSelectIcon,
          childSessionsSelectLabel, customItemsContainer, date, details, detailsDivider,
          embeddedVideoButton, embeddedVideoContainer, embeddedVideoLabel, exhibitorsHeader,
          exhibitorsItemsContainer, featured, headerContainer, informationContainer,
          informationHeader, informationSpacer, innerContainer, location, lock, notes, notesDisclosure,
          notesLink, parentSessionContainer, parentSessionDate, parentSessionDisclosure,
          parentSessionHeader, parentSessionLocation, parentSessionName, postButton, postsLink,
          resourcesContainer, resourcesHeader, resourcesNoItemsContainer,
          resourcesNoItemsDetailsButton, resourcesNoItemsDetailsText, resourcesNoItemsMainText,
          scrollView, speakersHeader, speakersItemsContainer, tags, title, toggle);
    }
    // A missing id always ends here, so a partly bound object is never returned. getResourceName
    // gives package:type/entry; a missing toggle, for example, produces "Missing required view
    // with ID: com.telrerix.eventsential:id/toggle".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown only after a lookup broke out of the block; the successful path returns above and
    // never reaches this line.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
